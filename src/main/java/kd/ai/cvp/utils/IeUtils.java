/*
 * Starts information extraction tasks. The flow loads the published plan, reads and checks the
 * file, checks the license for the page count, saves a running task record and posts the file with
 * the plan's business config to the algorithm. The outcome is returned as AlgoResultData JSON
 * instead of being thrown, and errorResult converts failures. getPageNum, newAlgoForm,
 * createAlgoTask and errorResult are package-visible helpers. A licensed flag links the license
 * check to error handling, so a failed call is reported only once the check has passed.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 信息提取(IE)任务创建；文件校验、算法建任务与错误结果的公共部分也供表格对比任务(TdaUtils)使用
 */
public class IeUtils {

    private static final Log logger = LogFactory.getLog(IeUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    /**
     * 任务支持的文件类型
     */
    private static final String FILE_TYPES = "jpg,jpeg,png,pdf";

    /**
     * Same as the callback variant with a null callback, so no notification target is stored on
     * the record.
     */
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj, String billId, String type) {
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, type, null);
    }

    /**
     * 创建信息提取任务
     *
     * @param pageListStr 指定页码（1,2,3），为空时提取全部页
     * @param callback    回调信息，可为空
     * @return AlgoResultData JSON，成功时data为任务id
     */
    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj,
                                                  String billId, String type, Map<String, String> callback) {
        // The id is generated first so that the license check, the task record and the algorithm
        // request all share it.
        String taskId = String.valueOf(DB.genLongId("cvp_ie_history"));
        boolean licensed = false;
        try {
            // Status C limits the lookup to published plans, which matches the "not published"
            // error below.
            QFilter[] planFilters = {new QFilter("number", "=", planNumber), new QFilter("status", "=", "C")};
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number,businessconfig", planFilters);
            if (plan == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "IeUtils_001", APPID)));
            }
            Set<Integer> pages = getPageList(pageListStr);
            Map<String, Object> file = CommonUtil.validFileUrl(url);
            byte[] bytes = (byte[]) file.get("bytes");
            String fileName = (String) file.get("fileName");
            // Saves a temp copy and checks type, size and pages before any license is consumed.
            int pageNum = getPageNum(bytes, fileName);
            // No explicit pages means every page; for example, a 3 page pdf with an empty
            // pageListStr gives {1,2,3}.
            if (pages.isEmpty()) {
                for (int i = 1; i <= pageNum; i++) {
                    pages.add(i);
                }
            }
            // The license is checked for the number of pages to extract, with the task id as the
            // request id.
            if (!LicenseUtils.checkLicense(pages.size(), LicenseCountServiceNameEnum.INFO_EXTRACT.getName(), taskId)) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            // Set only after the check passes, so errorResult reports a failed call only when a
            // license was taken.
            licensed = true;
            DynamicObject history = newHistory("cvp_ie_history");
            history.set("taskid", taskId);
            history.set("iemould", plan.getPkValue());
            history.set("docname", fileName);
            history.set("docpath", url);
            history.set("businessobj", businessObj);
            history.set("billid", billId);
            history.set("type", type);
            // Stored as JSON text, the form that CommonUtil.doCallBack parses; null when no
            // callback was given.
            history.set("callback", callback == null ? null : JSON.toJSONString(callback));
            history.set("extractstatus", "running");
            history.set("progressinfo", ResManager.loadKDString("文件传输中...", "IeUtils_002", APPID));
            history.set("istest", false);
            history.set("createtime", new Date());
            // The record is saved as running before the algorithm call, so createAlgoTask can mark
            // it as error if creation fails.
            SaveServiceHelper.save(new DynamicObject[]{history});

            MultipartEntityBuilder form = newAlgoForm();
            form.addTextBody("businessConfig", plan.getString("businessconfig"));
            form.addBinaryBody("file", bytes, ContentType.MULTIPART_FORM_DATA, fileName);
            // Pages go out sorted and without duplicates because the set is a TreeSet, for example
            // "1,3".
            form.addTextBody("targetPageNums", pages.stream().map(String::valueOf).collect(Collectors.joining(",")));
            form.addTextBody("taskId", taskId);
            form.addTextBody("planNumber", planNumber);
            createAlgoTask("/vrsp/tie/createTask", form.build(), history);
            IeCommonUtil.pullInBackground(new TieMserviceQuery());
            // Success carries the current trace id, code 0 and the task id as data.
            return SerializationUtils.toJsonString(new AlgoResultData(RequestContext.get().getTraceId(), 0, "ok", taskId));
        } catch (Exception e) {
            // Failures from lookup, validation, licensing and creation are all turned into error
            // JSON here.
            return errorResult(e, licensed, taskId, SourceTypeEnum.INFOEXTRACT);
        }
    }

    /**
     * 解析指定页码（1,2,3），每项须为正整数；结果有序去重
     */
    private static Set<Integer> getPageList(String pageListStr) {
        // A TreeSet keeps pages sorted and drops duplicates, so "3, 1,1" gives {1,3}; empty input
        // gives an empty set, which the caller reads as all pages.
        Set<Integer> pages = new TreeSet<>();
        if (StringUtils.isEmpty(pageListStr)) {
            return pages;
        }
        // split drops trailing empty items, so "1,2," is accepted, but an inner empty item such as
        // the one in "1,,2" parses as 0 and is rejected.
        for (String item : pageListStr.split(",")) {
            int page;
            try {
                page = Integer.parseInt(item.trim());
            } catch (NumberFormatException e) {
                page = 0;
            }
            if (page < 1) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("指定页码格式错误，请按“1,2,3”格式填写正整数页码。", "IeUtils_004", APPID)));
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * 保存临时文件并校验类型、大小、页数，返回页数
     */
    static int getPageNum(byte[] bytes, String fileName) throws IOException {
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
        // Limits are jpg, jpeg, png or pdf, at most 50 MB (52,428,800 bytes) and at most 500
        // pages; no file id is attached.
        return CommonUtil.fileValid(tempFileId, fileName, null, FILE_TYPES, 50 * 1024L * 1024L, 500).getPageNum();
    }

    /**
     * 新任务记录，带id与编码
     */
    public static DynamicObject newHistory(String entity) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(entity);
        // The id is set before the code rule is requested, and the rule receives the new object
        // when billno is generated.
        history.set("id", DB.genLongId(entity));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(history.getDataEntityType().getName(), history, null);
        history.set("billno", CodeRuleServiceHelper.getNumber(codeRule, history));
        return history;
    }

    /**
     * 算法建任务表单的公共字段
     */
    static MultipartEntityBuilder newAlgoForm() {
        // Tenant code and name come from the current request context, so this has to run inside a
        // request.
        RequestContext requestContext = RequestContext.get();
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        // The UTF-8 charset keeps non-ASCII text fields and file names intact.
        form.setCharset(StandardCharsets.UTF_8);
        form.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        form.addTextBody("sourceType", "cvp");
        form.addTextBody("tenantCode", requestContext.getTenantCode());
        form.addTextBody("tenantName", requestContext.getTenantInfo().getName());
        return form;
    }

    /**
     * 请求算法创建任务；失败时任务记录置为error并抛出业务异常
     */
    static void createAlgoTask(String path, HttpEntity entity, DynamicObject history) {
        // created becomes true only after a successful response, and the finally block relies on
        // it to mark the record as error on every failure path.
        boolean created = false;
        try {
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(path, entity);
            logger.info("创建任务完成,请求返回结果：{}", resultStr);
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            // A null parse result or any non-zero errorCode counts as failure.
            if (resultData == null || resultData.getErrorCode() != 0) {
                throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("创建任务失败，请联系管理员处理。", "IeUtils_005", APPID)));
            }
            created = true;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            // Request and parse errors are logged and then replaced by a generic business message.
            logger.error("请求异常", e);
            throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。", "IeUtils_006", APPID));
        } finally {
            if (!created) {
                history.set("extractstatus", "error");
                history.set("progressinfo", ResManager.loadKDString("创建任务失败", "IeUtils_007", APPID));
                // Updates the record that the caller saved earlier, so it has to exist already.
                SaveServiceHelper.update(new DynamicObject[]{history});
            }
        }
    }

    /**
     * 异常转为结果JSON：业务异常取其错误码（为空时42000）与信息，其他异常40000；许可校验通过后的失败上报调用失败
     */
    static String errorResult(Exception e, boolean licensed, String taskId, SourceTypeEnum sourceType) {
        AlgoResultData resultData;
        if (e instanceof KDBizException) {
            logger.error("业务异常", e);
            ErrorCode errorCode = ((KDBizException) e).getErrorCode();
            // Example: an error code of "40002" yields 40002, and an empty code yields 42000.
            int code = StringUtils.isEmpty(errorCode.getCode()) ? 42000 : Integer.parseInt(errorCode.getCode());
            String message = errorCode.getMessage();
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("未知业务异常，请联系管理员处理。", "IeUtils_008", APPID);
            }
            resultData = AlgoResultData.error(code, message);
        } else {
            logger.error("系统异常", e);
            resultData = AlgoResultData.error(40000, ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", APPID));
        }
        // Reports an unsuccessful call only when the license check passed for this task id.
        if (licensed) {
            LicenseUtils.ensureCallNumToAlgo(false, taskId, sourceType);
        }
        return SerializationUtils.toJsonString(resultData);
    }
}
