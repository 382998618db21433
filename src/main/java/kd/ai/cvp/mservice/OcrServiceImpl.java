/*
 * Implements the vision-service entry points: template OCR on base64 images or file URLs, contract
 * variable and red-line clause extraction, extraction-plan lookup and task creation, complex
 * document extraction tasks, and the handler for streamed large-model replies. An OCR request goes
 * through these steps in order: validation, a local temp file, page counting, a license check for
 * that page count, and an HTTP call whose body layout depends on the template. PDFs read in full
 * are split into pieces, sent on the thread pool and merged by page number. Streamed model chunks
 * build up in a shared distributed cache keyed by model task id until a terminal callback arrives.
 * That reply is then parsed, mapped onto the plan's field rows and written to the history records,
 * and may start a second extraction or a retry. Most public entry points catch their errors and
 * return them as JSON error codes, and each algorithm call's outcome is reported to LicenseUtils.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Entry points that catch errors report them as error codes inside the returned JSON rather than
 * throwing, so callers must check errorCode.
 *
 * @Description 服务实现类
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Extensions accepted for direct OCR input once the base64 text has been saved to a temp file;
     * CommonUtil.validFileType checks the file against this list.
     */
    private static final String SUPPORTFILETYPES = "jpg,jpeg,png,pdf";

    /**
     * Resource application id passed to nearly every ResManager lookup in this class, so localized
     * texts resolve against this service's resources.
     */
    private static final String APPID = "ai-cvp-mservice";

    /**
     * PDF支持最大的页数
     */
    // 默认100页，超过100页，不让识别
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");

    /**
     * 每次请求算法原子接口的pdf的页数
     *
     * Pages per PDF piece, read once from the system property pdf_split_size (default 10). Page
     * numbering in batchRequestAlgo assumes every piece except the last holds exactly this many
     * pages. A non-numeric value fails class initialisation.
     *
     * Both properties are read once at class load. A non-numeric pdf_split_size makes the class
     * fail to initialise.
     */
    private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));

    /**
     * Generic text used when a page count comes out below 1 in calculatePgNumAndType or ocrImage.
     */
    private static final String ERROR_TIPS = "系统异常，请联系管理员处理。";

    /**
     * Text the model writes for a value it could not find. buildCommonFields and buildTableFields
     * turn it into an empty string, and replaceNotFoundForTable rewrites it when a whole table is
     * missing.
     */
    private static final String LLM_RESULT_NOT_FOUND = "not found";

    /**
     * Fallback description for replies that have no better message, for example when a URL check
     * or an algorithm call produced no result object.
     */
    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString(
            "请求失败，请联系管理员处理。",
            "OcrServiceImpl_004",
            APPID);

    /**
     * Distributed cache that holds the partial text of each streamed model task under
     * cvp_llm_<taskId>. Each callback adds its chunk here, and the text is read back in full when
     * the stream ends.
     */
    private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * 字符识别OCR算法的API调用
     *
     * @param businessObject 业务对象
     * @param templateNumber 模板编码
     * @param imageData      图片base64
     */
    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        // Invoke type B means the business object is checked against metadata and the call is
        // logged with status B by setApiInfo.
        return ocrImage(businessObject, templateNumber, imageData, "B");
    }

    /**
     * 字符识别OCR算法的API调用（通过文件URL）
     *
     * @param businessObject 业务对象
     * @param templateNumber 模板编码
     * @param fileUrl        图片fileUrl
     */
    @Override
    public String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl) {
        logger.info("视觉识别微服务API调用-byUrl-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);

        // 校验文件URL，返回byte和文件名
        AlgoResultData algoResultData = null;
        try {
            // validFileUrl returns the file bytes and name. An empty map leaves algoResultData
            // null, and the check after the catches turns that into a 40000 reply.
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            if (!map.isEmpty()) {
                byte[] bytes = (byte[]) map.get("bytes");
                String fileName = (String) map.get("fileName");
                logger.info("文件名称：{}，bytes大小：{}", fileName, bytes == null ? 0 : bytes.length);
                // The file is turned into base64 so it can take the same ocrImage path as direct
                // uploads. ocrImage returns its own JSON and does its own error handling, so the
                // catches below only see URL validation failures.
                String imageData = OcrControlUtils.getFileBase64(bytes);
                return ocrImage(businessObject, templateNumber, imageData, "B");
            }
        } catch (KDBizException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            // Business errors default to 42000 when the ErrorCode carries no code string;
            // otherwise that string is parsed as the numeric reply code, and an empty message is
            // replaced by a generic one.
            int eCode = 42000;
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            if (StringUtils.isNotEmpty(code)) {
                eCode = Integer.parseInt(kde.getErrorCode().getCode());
            }
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("未知业务异常，请联系管理员处理。", "OcrServiceImpl_1002", APPID);
            }
            algoResultData = AlgoResultData.error(eCode, message);
        } catch (Exception e) {
            logger.error("系统异常", e);
            algoResultData = AlgoResultData.error(40000, ResManager.loadKDString("系统异常，请稍后再试或联系管理员处理。", "OcrServiceImpl_1001", APPID));
        }

        if (algoResultData == null) {
            logger.error("文件校验获取文件信息异常。");
            algoResultData = AlgoResultData.error(40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        // The file-type argument is not passed on, so this overload behaves exactly like the
        // three-argument form.
        return distinguishOcrImage(businessObject, templateNumber, imageData);
    }

    /**
     * 字符识别OCR算法的API调用(扩展入参版本)
     *
     * @param businessObject 业务对象
     * @param templateNumber 模板编码
     * @param imageData      图片数据
     * @param bizParam       业务参数
     */
    public String distinguishOcrImageWithParam(String businessObject, String templateNumber, String imageData, Map<String, String> bizParam) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        // bizParam is only read for the bank receipt template, where setEntity adds its entries to
        // the form fields ahead of the image.
        return ocrImage(businessObject, templateNumber, imageData, "B", bizParam);
    }

    @Override
    public boolean checkCVPLicense() {
        return LicenseUtils.checkPureLicense();
    }

    /**
     * 变量标记位提取微服务公共API
     *
     * @param wordJsonStr 待解析的合同文本内容，不允许为空
     * @return 提取结果
     */
    @Override
    public String extractVariablesSite(String wordJsonStr) {
        // Input longer than 200 characters is logged as its first 199 characters only, which keeps
        // large contract texts out of the log.
        logger.info("变量提取微服务接口，开始。入参：{}",
                StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length() > 200 ? wordJsonStr.substring(0, 199) : wordJsonStr);
        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // A fresh UUID ties together the license check, the trace id sent to the algorithm and the
        // license report of this one call.
        String requestId = UUID.randomUUID().toString();
        // Order matters: the input is checked first, then the license is checked for one unit
        // under requestId, then the algorithm is called. analysisResp throws for any non-zero
        // code, so a reply that reaches the success report always has code 0.
        try {
            // 参数校验
            validInputParam(wordJsonStr);

            // 授权判断
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }

            // 算法请求
            resultData = this.requestAlgoResultForVariablesSite(wordJsonStr, requestId);

            // 授权计数
            LicenseUtils.ensureCallNumToAlgo(resultData.getErrorCode() == 0, requestId, SourceTypeEnum.INFOEXTRACT);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            // The exception's own code becomes the reply code when it has one, else 40000. The
            // reply carries the exception message, not the ErrorCode message, and the failed use
            // is reported under the same requestId.
            resultData = new AlgoResultData(requestId,
                    (errorCode != null && !StringUtils.isEmpty(errorCode.getCode()))
                            ? Integer.parseInt(errorCode.getCode())
                            : 40000,
                    message, null);

            // 错误计数
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, 40000, message, null);
            // 错误计数
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * Posts the caller's JSON unchanged to the keyword extraction endpoint, with requestId as
     * trace id, and hands the reply to analysisResp. Empty input returns a 40000 result without a
     * call, although extractVariablesSite has already rejected that case.
     */
    private AlgoResultData requestAlgoResultForVariablesSite(String wordJsonStr, String requestId) throws Exception {
        if (StringUtils.isNotEmpty(wordJsonStr)) {
            // 构建api参数
            StringEntity entity = new StringEntity(wordJsonStr, ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");

            // 请求
            long startReqTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/keywords_extract", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求变量位置提取接口用时:%s,结果为：%s", (endReqTime - startReqTime), resultStr));
            // 解析返回结果
            return this.analysisResp(resultStr);
        } else {
            return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
    }

    /**
     * Accepts only a reply with errorCode 0 and non-null data. That data is re-parsed from its
     * string form into a JSONArray so it serializes as an array. Anything else throws 30011 with
     * the algorithm's description, or with the default message when the reply did not parse at
     * all.
     */
    private AlgoResultData analysisResp(String resultStr) {
        AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
        String errorMsg = ResManager.loadKDString("算法请求异常，请联系管理员查看。", "OcrServiceImpl_010", APPID);
        if (algoResultData != null) {
            int errorCode = algoResultData.getErrorCode();
            errorMsg = algoResultData.getDescription();
            if (errorCode == 0) {
                Object data = algoResultData.getData();
                if (data != null) {
                    JSONArray arr = JSON.parseArray(data.toString());
                    algoResultData.setData(arr);
                    return algoResultData;
                }
            }
        }
        throw new KDBizException(new ErrorCode("30011", errorMsg));
    }

    /**
     * 校验入参
     */
    private void validInputParam(String wordJsonStr) {
        // Empty input is a parameter error. Otherwise the text must bind to VariableSiteVO, and
        // any parse failure becomes 40002. The parsed object is discarded, so only parsability is
        // checked.
        if (StringUtils.isEmpty(wordJsonStr)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
        try {
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        } catch (Exception e) {
            logger.error("非json格式入参", e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)));
        }
    }

    /**
     * For each plan whose number is listed, returns its number, name and the fields it can
     * extract. A comma list such as "a,,b" is split into [a, b] with empties dropped, and a lone
     * "," gives no numbers and an empty JSON array. Plans that do not exist are simply absent from
     * the result, which follows the order the load returns.
     */
    @Override
    public String getAllTieFields(String planNumber) {
        logger.info("视觉识别微服务API调用-start params: planNumber:{}", planNumber);
        // An empty planNumber returns 40002 here, so planNumber is non-empty from this point on.
        AlgoResultData algoResultData = validAllTieFieldsParams(planNumber);
        if (algoResultData != null) {
            return SerializationUtils.toJsonString(algoResultData);
        }

        List<String> planStrList = new ArrayList<>(16);
        if (planNumber.contains(",")) {
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        } else {
            planStrList.add(planNumber);
        }

        List<MserviceRetVO> retList = new ArrayList<>(16);
        if (!planStrList.isEmpty()) {
            QFilter fnumberFilter = new QFilter("number", "in", planStrList);
            DynamicObject[] planObjColl = BusinessDataServiceHelper.load("cvp_ie_mouldplan",
                    "id,number,name,commonextract,usellmextract,llmentryentity,llmentryentity.llmextractfield,llmentryentity.llmextractnum,llmentryentity.llmtabnum,llmentryentity.llmtabname", new QFilter[]{fnumberFilter});
            if (planObjColl != null && planObjColl.length > 0) {
                // 构建方案关系
                Arrays.stream(planObjColl).forEach(planObj -> {
                    MserviceRetVO mserviceRetVO = new MserviceRetVO();
                    String curPlanNumber = planObj.getString("number");
                    String curPlanName = planObj.getString("name");
                    mserviceRetVO.setPlanNumber(curPlanNumber);
                    mserviceRetVO.setPlanName(curPlanName);
                    // Common fields are added before the plan's own model fields, so they come
                    // first in each plan's field list.
                    List<MserviceRetCoreVO> fields = new ArrayList<>(16);
                    // 通用提取
                    addCommonExtractFields(planObj, fields);
                    // 大模型
                    addLLMExtractFields(planObj, fields);
                    mserviceRetVO.setFields(fields);
                    retList.add(mserviceRetVO);
                });
            }
        }

        return SerializationUtils.toJsonString(retList);
    }

    /**
     * 添加大模型提取字段
     */
    private void addLLMExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        // Adds one entry per model field row when the plan has usellmextract set. A row counts as
        // a table column only when both its table number and table name are non-empty, and the
        // flag is the string "true" or "false", not a boolean.
        if (planObj == null) {
            return;
        }

        // 使用大模型提取
        boolean usellmextract = planObj.getBoolean("usellmextract");
        if (!usellmextract) {
            return;
        }

        // 查找字段
        DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("llmentryentity");
        entryentity.forEach(entry -> {
            MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
            String extractfield = entry.getString("llmextractfield");
            String extractnum = entry.getString("llmextractnum");
            String tabnum = entry.getString("llmtabnum");
            String tabname = entry.getString("llmtabname");
            if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)) {
                mserviceRetCoreVO.setFisTableField("true");
                mserviceRetCoreVO.setFtableName(tabname);
                mserviceRetCoreVO.setFtableNumber(tabnum);
            } else {
                mserviceRetCoreVO.setFisTableField("false");
            }
            mserviceRetCoreVO.setFname(extractfield);
            mserviceRetCoreVO.setFnumber(extractnum);
            fields.add(mserviceRetCoreVO);
        });

    }

    /**
     * 添加通用提取字段
     */
    private void addCommonExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        // When the plan enables common extraction, adds every enabled, status C row of the shared
        // common field list, oldest first. The list does not depend on the plan, so every plan
        // with commonextract gets the same common fields.
        if (planObj == null) {
            return;
        }

        // 使用通用提取
        boolean commonextract = planObj.getBoolean("commonextract");
        if (!commonextract) {
            return;
        }

        // 查找字段
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common",
                "id,extractfield,extractnum,tabnum,tabname,createtime", new QFilter[]{enableFilter, statusFilter}, "createtime asc");

        if (objCol == null || objCol.length <= 0) {
            return;
        }
        for (DynamicObject obj : objCol) {
            String extractfield = obj.getString("extractfield");
            String extractnum = obj.getString("extractnum");
            String tabnum = obj.getString("tabnum");
            String tabname = obj.getString("tabname");
            MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
            if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)) {
                mserviceRetCoreVO.setFisTableField("true");
                mserviceRetCoreVO.setFtableName(tabname);
                mserviceRetCoreVO.setFtableNumber(tabnum);
            } else {
                mserviceRetCoreVO.setFisTableField("false");
            }

            mserviceRetCoreVO.setFname(extractfield);
            mserviceRetCoreVO.setFnumber(extractnum);
            fields.add(mserviceRetCoreVO);
        }

    }

    /**
     * Returns a 40002 result for an empty plan number, using the request context's trace id, or
     * null to mean the input is usable.
     */
    private AlgoResultData validAllTieFieldsParams(String planNumber) {
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrServiceImpl_002", "ai-cvp-common");
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    /**
     * 外部接口--合同文本-红线条款比对接口
     */
    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        // Steps: check that the file exists and terms are given, copy the attachment to a temp
        // file, require docx, parse the terms, extract the document text, check one license unit,
        // call the red-line comparison endpoint and report the outcome. Every outcome, errors
        // included, is then recorded by saveApiInfo with status E and the elapsed time.
        AlgoResultData resultData = null;
        String requestId = UUID.randomUUID().toString();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // 耗时开始时间
        long startTime = System.currentTimeMillis();
        try {
            // 校验参数
            validParamForRedClause(url, terms);
            // The text is read later from this temp copy. The attachment URL is only used again to
            // find the file suffix.
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            // 文件校验 文件类型，大小，页数
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // 参数解析
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            // A malformed terms string makes fastjson throw, which is not a KDBizException and
            // ends in the 40000 branch. A well-formed but empty array is rejected here as a
            // parameter error.
            if (redClauseExtractVOS.isEmpty()) {
                throw new KDBizException(OcrCommon.ResCode.get_param_error());
            }
            logger.info("输入路径：{}", url);
            // The suffix that picks the reader comes from the real storage path of the attachment,
            // so a path ending in .doc reaches getWordContent and is refused there with 40000.
            url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = this.getWordContent(tempPath, suffixStr);

            // 授权判断
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode("40004", ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03", APPID)));
            }
            // The parsed algorithm reply is returned as is, and its errorCode alone decides
            // whether the license use is reported as successful.
            resultData = this.getResultByAlgoAPI(docContent, redClauseExtractVOS, requestId);
            // 授权计数
            LicenseUtils.ensureCallNumToAlgo(resultData != null && resultData.getErrorCode() == 0, requestId, SourceTypeEnum.INFOEXTRACT);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            resultData = new AlgoResultData(requestId,
                    (errorCode != null && !StringUtils.isEmpty(errorCode.getCode()))
                            ? Integer.parseInt(errorCode.getCode())
                            : 40000,
                    message, null);
            // 授权计数
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, 40000, message, null);
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        }
        // 接口计数
        OcrControlUtils.saveApiInfo("E", (resultData != null ? resultData.getErrorCode() : 40000), 0L, ResManager.loadKDString("红线条款比对", "OcrServiceImpl_200", APPID), System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", "");

        // Covers a null reply from getResultByAlgoAPI. Both catches above always set resultData,
        // so only that case reaches here.
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(40000);
            resultData.setData(null);
            resultData.setDescription(SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 创建任务（适合OpenAPI接口）
     *
     * @param fileUrl 文件地址
     * @param pageListStr 需要识别的PDF指定页签（1,2,3,4）
     * @param planNumber 方案编号(多个用逗号分隔)
     */
    @Override
    public String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber) {
        return IeUtils.ieStartTaskForMservice(fileUrl, pageListStr, planNumber, "cvp_template", "1", "I");
    }

    /**
     * 创建任务
     *
     * @param url 文件URL
     * @param pageListStr 需要识别的PDF指定页签（1，2，3）
     * @param planNumber 方案编号
     * @param businessObj 业务对象（单据标识）
     * @param billId 单据ID
     */
    @Override
    public String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
        return IeUtils.ieStartTaskForMservice(url, pageListStr, planNumber, businessObj, billId, "H");
    }

    /**
     * Creates an extraction task with an optional callback, after first creating or replacing the
     * plan described by planInfo. The steps run in a fixed order: license check (designer plus
     * runtime, or flow license), validation, plan save, task start. A task therefore never starts
     * against a plan that failed validation. Business errors always reply 42000, with the
     * ErrorCode message when it has one; other errors reply 40000.
     */
    public String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        try {
            if (!LicenseUtils.checkLicenseWithDROrRN()) {
                throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("许可权限不足，必须同时具备设计器许可和运行时许可，或者具备流量版许可才可以调用本接口。", "OcrServiceImpl_110", APPID)));
            }
            validBizParam(planNumber, planInfo, callback);
            // The plan is saved before the task starts. A null or empty planInfo saves nothing,
            // and the existing plan named by planNumber is used.
            savePlanInfo(planInfo);
            if (StringUtils.isEmpty(planNumber)) {
                // An empty planNumber means validation already required planInfo to carry fnumber,
                // so this lookup is not null here.
                planNumber = planInfo.get("fnumber").toString();
            }
            return IeUtils.ieStartTaskWitchCallBack(url, pageListStr, planNumber, "cvp_template", "1", "H", callback);
        } catch (KDBizException ke) {
            logger.error("业务异常", ke);
            String customErrorMsg = ke.getMessage();
            int bizCode = 42000;
            ErrorCode errorCode = ke.getErrorCode();
            if (errorCode != null) {
                String code = errorCode.getCode();
                logger.error("biz error code :{}", code);
                String message = errorCode.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    customErrorMsg = message;
                }
            }
            algoResultData.setErrorCode(bizCode);
            algoResultData.setDescription(customErrorMsg);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            logger.error("未知异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common") : message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    /**
     * Writes planInfo into a cvp_ie_mouldplan record. A matching existing plan is reloaded after
     * its model field rows are deleted; otherwise a new record is made with a fresh id. The plan
     * is saved with status C, enabled and marked built-in. Field rows come from ffields grouped by
     * table name, and at most six groups are accepted.
     */
    private void savePlanInfo(Map<String, Object> planInfo) {
        if (planInfo == null || planInfo.isEmpty()) {
            return;
        }
        String number = planInfo.get("fnumber").toString();
        // This must run before the plan is loaded below, so the reloaded plan has no field rows
        // left and the rows added below replace the old set instead of adding to it.
        long pkid = doDeleteOldData(number);
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object ffields = planInfo.get("ffields");

        // Business config B forces model extraction on and common extraction off, whatever flags
        // the caller sent; validParamForBill already refuses B with other flags.
        if (fbusinessconfig != null && StringUtils.isNotEmpty(fbusinessconfig.toString())) {
            String businessConfig = fbusinessconfig.toString();
            if ("B".equals(businessConfig)) {
                fusellmextract = "true";
                fcommonextract = "false";
            }
        }


        DynamicObject iePlan;
        if (pkid == 0) {
            iePlan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
            iePlan.set("id", DB.genLongId("cvp_ie_mouldplan"));
        } else {
            iePlan = BusinessDataServiceHelper.loadSingle(pkid, "cvp_ie_mouldplan");
        }

        iePlan.set("number", fnumber);
        iePlan.set("name", fname);
        iePlan.set("description", fdescription);
        iePlan.set("businessconfig", fbusinessconfig);
        iePlan.set("commonextract", fcommonextract);
        iePlan.set("usellmextract", fusellmextract);
        iePlan.set("docdescrip", fdocdescrip);
        iePlan.set("status", "C");// 状态
        iePlan.set("enable", "1");// 使用状态
        iePlan.set("issys", true);// 是否系统内置
        DynamicObjectCollection llmentryentity = iePlan.getDynamicObjectCollection("llmentryentity");
        if (ffields != null) {
            // ffields is a JSON array of field maps. After validParamForBill it only remains in
            // planInfo when model extraction is on.
            List<Map> maps = JSON.parseArray(ffields.toString(), Map.class);
            Map<String, List<Map<String, Object>>> groupMap = genMapByGroup(maps);
            // genMapByGroup always adds a common group, so six groups means five tables plus
            // common. A sixth distinct table name makes seven groups and is refused with 40002
            // before anything is saved, although doDeleteOldData has already removed the old rows.
            if (groupMap.size() > 6) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统暂只支持5个表格和一个通用字段列表，请按要求填写。", "OcrServiceImpl_211", APPID)));
            }
            // tab numbers only the table groups, in the order their names first appear, while
            // totalIndex numbers every saved row across all groups and becomes seq. Example:
            // fields a (no table), b (table X), c (table Y), d (table X) give X: b as t1/tf1 seq
            // 1, d as t1/tf2 seq 2; Y: c as t2/tf1 seq 3; common: a as cf1 seq 4.
            int tab = 1;
            int totalIndex = 1;
            Set<Map.Entry<String, List<Map<String, Object>>>> entries = groupMap.entrySet();
            for (Map.Entry<String, List<Map<String, Object>>> mapEntry : entries) {
                String key = mapEntry.getKey();
                String name = "";
                String tabStr = "";
                if (!StringUtils.equals("common", key)) {
                    name = String.format("表格 %d 字段", tab);
                    tabStr = String.format("t%s", tab);
                    tab++;
                }
                List<Map<String, Object>> value = mapEntry.getValue();
                // Only the common group can be empty here, since a table group is created with its
                // first field. tab has already advanced, but only for table groups, so table
                // numbering has no gaps.
                if (value == null || value.isEmpty()) {
                    continue;
                }

                String tf = "";
                if (StringUtils.isNotEmpty(name)) {//表格字段
                    tf = "tf%d";
                } else {
                    tf = "cf%d";
                }

                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> map = value.get(i);
                    Object fextractfield = map.get("fextractfield");
                    Object ffieldtype = map.get("ffieldtype");
                    Object fexdescription = map.get("fexdescription");
                    Object foutput = map.get("foutput");
                    Object fseq = totalIndex++;

                    DynamicObject llmObj = llmentryentity.addNew();
                    llmObj.set("llmextractfield", fextractfield);
                    // A missing field type falls back to a fixed type id. Any given value must be
                    // numeric, since it is parsed as a long.
                    if (ffieldtype == null) {
                        ffieldtype = "1517513264819398656";
                    }
                    llmObj.set("llmfieldtype", Long.parseLong(ffieldtype.toString()));

                    if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                        llmObj.set("llmexdescription", fexdescription.toString());
                    }

                    if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                        llmObj.set("llmoutput", foutput.toString());
                    }
                    llmObj.set("seq", fseq);
                    if (StringUtils.isNotEmpty(name)) {
                        llmObj.set("llmtabname", name);
                        llmObj.set("llmtabnum", tabStr);
                    }
                    // The extract number restarts at 1 in each group, so two tables can both have
                    // tf1; llmtabnum tells them apart and seq stays unique.
                    llmObj.set("llmextractnum", String.format(tf, (i + 1)));
                }

            }
        }
        SaveServiceHelper.save(new DynamicObject[]{iePlan});
    }

    /**
     * Finds the plan with this number that is in status C and was created after a fixed cut-off
     * date, deletes all its model field rows and returns its id. When no such plan exists it
     * returns 0, which makes savePlanInfo create a new record instead.
     */
    private long doDeleteOldData(String number) {
        QFilter qId = new QFilter("number", "=", number);
        QFilter qStatus = new QFilter("status", "=", "C");
        Date date = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            date = simpleDateFormat.parse("2022-09-25");
        } catch (ParseException e) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrServiceImpl_212", APPID)));
        }
        QFilter qDate = null;
        if (date != null) {
            qDate = new QFilter("createtime", ">", date);
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,llmentryentity", new QFilter[]{qId, qStatus, qDate});
        if (planObj != null) {
            logger.warn("删除旧版本方案，方案编码：{}", number);
            DynamicObjectCollection entry = planObj.getDynamicObjectCollection("llmentryentity");
            // Rows are deleted by primary key through the entry's own entity type. The later
            // loadSingle in savePlanInfo therefore sees the plan without them, as the note above
            // it requires.
            DeleteServiceHelper.delete(entry.getDynamicObjectType(), entry.stream().map(DataEntityBase::getPkValue).toArray());
            return Long.parseLong(planObj.getPkValue().toString());
        }
        return 0;
    }

    /**
     * 根据表格名称分组，name为空放入默认common
     */
    private Map<String, List<Map<String, Object>>> genMapByGroup(List<Map> maps) {
        // Groups field maps by ftablename, keeping tables in the order each name first appears.
        // Maps with no table name go into "common", which is always added last, even when empty. A
        // null or empty input gives an empty map with no common group, so savePlanInfo adds no
        // rows.
        if (maps == null || maps.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> commonList = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            Object llmtabname = map.get("ftablename");
            if (llmtabname == null || StringUtils.isEmpty(llmtabname.toString())) {
                commonList.add(map);
                continue;
            }

            List<Map<String, Object>> tabs = resultMap.get(llmtabname.toString());
            // A table's list is never empty once stored, so this branch appends to the existing
            // group.
            if (tabs != null && !tabs.isEmpty()) {
                tabs.add(map);
            } else {
                tabs = new ArrayList<>();
                tabs.add(map);
                resultMap.put(llmtabname.toString(), tabs);
            }
        }
        resultMap.put("common", commonList);
        return resultMap;
    }

    /**
     * Validates the plan first, then refuses a callback whose JSON form is longer than 2000
     * characters with 40002.
     */
    private void validBizParam(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        doValidPlanInfo(planNumber, planInfo);
        if (callback != null) {
            String str = JSON.toJSONString(callback);
            if (str.length() > 2000) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("回调参数超过字段长度2000，请核实后再试。", "OcrServiceImpl_203", APPID)));
            }

            String bizCloudId = callback.get("bizCloudId");
            String bizAppId = callback.get("bizAppId");
            String bizCallBackService = callback.get("bizCallBackService");
            String bizCallBackMethod = callback.get("bizCallBackMethod");
            if (StringUtils.isEmpty(bizCloudId) || StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(bizCallBackService) || StringUtils.isEmpty(bizCallBackMethod)) {
                logger.info("回调信息不完整，不进行回调。");
                callback = null;
            }
        }

    }

    /**
     * Three cases. A null planInfo requires planNumber to name an existing status C plan. A
     * planInfo with fnumber must match planNumber when both are given, must not be the preset
     * number refused below, and must pass validParamForBill. A planInfo without fnumber passes
     * only when it is empty, and that case returns without checking that planNumber exists.
     */
    private void doValidPlanInfo(String planNumber, Map<String, Object> planInfo) {
        if (StringUtils.isEmpty(planNumber)) {
            if (planInfo == null || planInfo.isEmpty() || planInfo.get("fnumber") == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不能为空。", "OcrServiceImpl_200", APPID)));
            }
        }
        if (planInfo != null) {
            Object fnumberObj = planInfo.get("fnumber");
            if (fnumberObj == null) {
                // An empty planInfo skips every check below; any other planInfo without fnumber
                // fails the required-parameter check.
                if (!planInfo.isEmpty()) {
                    validParamForBill(planInfo);
                }
                return;
            }
            String fnumber = fnumberObj.toString();
            if (StringUtils.isNotEmpty(planNumber)) {
                if (!planNumber.equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案需要一致，请核实后再试。", "OcrServiceImpl_201", APPID)));
                }
            }
            // This fixed plan number cannot be changed through planInfo; the message tells the
            // caller to pass the number alone instead.
            if ("ie_mp_A39B74A5".equals(fnumber)) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("无法修改系统预置的信息提取方案，请直接输入待提取的方案编码再进行提取。", "OcrServiceImpl_202", APPID)));
            }
            validParamForBill(planInfo);
        } else {
            QFilter qId = new QFilter("number", "=", planNumber);
            QFilter qStatus = new QFilter("status", "=", "C");
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number", new QFilter[]{qId, qStatus});
            if (planObj == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", APPID)));
            }
        }
    }

    /**
     * 校验必要参数与长度
     */
    private void validParamForBill(Map<String, Object> planInfo) {

        // Checks the plan fields and gathers every length or value problem into one
        // newline-separated text, thrown once as 40002 at the end. Only missing required keys and
        // a missing document description fail at once. Required keys: fname, fnumber,
        // fbusinessconfig, fcommonextract, fusellmextract. Limits: fname 50, fnumber 30,
        // fbusinessconfig 1 and A or B, each flag 5 and true or false, fdocdescrip 50,
        // fdescription 255.
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object ffields = planInfo.get("ffields");

        if (fname == null || fnumber == null || fbusinessconfig == null || fcommonextract == null || fusellmextract == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空，请核实后按照接口文档传递必要提取方案参数。", "OcrServiceImpl_203", APPID)));
        }

        // Model extraction needs a document description. The key must be present; its length is
        // checked below only when it is non-empty.
        if (Boolean.parseBoolean(fusellmextract.toString()) && fdocdescrip == null) { //使用大模型提取自定义字段时必须传递文档描述
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("提取方案使用大模型提取时，必须填写文档描述[fdocdescrip]。", "OcrServiceImpl_210", APPID)));
        }

        StringBuilder sb = new StringBuilder();

        String nameResult = validParamLength(fname.toString(), "fname", 50, -1);
        if (StringUtils.isNotEmpty(nameResult)) {
            sb.append(nameResult).append("\n");
        }

        String numberResult = validParamLength(fnumber.toString(), "fnumber", 30, -1);

        if (StringUtils.isNotEmpty(numberResult)) {
            sb.append(numberResult).append("\n");
        }

        String str = fbusinessconfig.toString();
        String configResult = validParamLength(str, "fbusinessconfig", 1, -1);

        if (StringUtils.isNotEmpty(configResult)) {
            sb.append(configResult).append("\n");
        }

        if (StringUtils.isNotEmpty(str) && !Arrays.asList("A", "B").contains(str)) {
            sb.append(ResManager.loadKDString("文档类型字段未按要求填写，请核实后再试。", "OcrServiceImpl_208", APPID)).append("\n");
        }

        String commonExtract = fcommonextract.toString();
        String commonResult = validParamLength(commonExtract, "fcommonextract", 5, -1);

        if (StringUtils.isNotEmpty(commonResult)) {
            sb.append(commonResult).append("\n");
        }

        if (StringUtils.isNotEmpty(commonExtract) && !Arrays.asList("true", "false").contains(commonExtract)) {
            sb.append(ResManager.loadKDString("通用提取字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_209", APPID)).append("\n");
        }

        String usellmExtract = fusellmextract.toString();
        String llmResult = validParamLength(usellmExtract, "fusellmextract", 5, -1);

        if (StringUtils.isNotEmpty(llmResult)) {
            sb.append(llmResult).append("\n");
        }

        if (StringUtils.isNotEmpty(usellmExtract) && !Arrays.asList("true", "false").contains(usellmExtract)) {
            sb.append(ResManager.loadKDString("大模型自定义字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_210", APPID)).append("\n");
        }
        // Config B requires model extraction on and common extraction off, which matches what
        // savePlanInfo forces for B.
        if ("B".equals(str)) {
            if (!Boolean.parseBoolean(usellmExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时必须允许大模型自定义提取字段。", "OcrServiceImpl_211", APPID));
            }
            if (Boolean.parseBoolean(commonExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时无法使用通用模型提取字段。", "OcrServiceImpl_212", APPID));
            }

        }

        if (fdocdescrip != null) {
            String docdesResult = validParamLength(fdocdescrip.toString(), "fdocdescrip", 50, -1);
            if (StringUtils.isNotEmpty(docdesResult)) {
                sb.append(docdesResult).append("\n");
            }
        }

        if (fdescription != null && StringUtils.isNotEmpty(fdescription.toString())) {
            String descri = validParamLength(fdescription.toString(), "fdescription", 255, -1);
            if (StringUtils.isNotEmpty(descri)) {
                sb.append(descri).append("\n");
            }
        }
        // When model extraction is off, a non-empty ffields array is removed from the caller's
        // planInfo map itself, so savePlanInfo later adds no field rows.
        if (!Boolean.parseBoolean(fusellmextract.toString()) && ffields != null && !JSON.parseArray(ffields.toString()).isEmpty()) {
            logger.info("非大模型提取，忽略大模型字段。");
            planInfo.remove("ffields");
            ffields = "";
        }
        // ffields is checked row by row only when it is still present and non-empty, and its
        // messages join the others.
        if (ffields != null && StringUtils.isNotEmpty(ffields.toString())) {
            sb.append(validEntryParam(ffields));
        }
        if (StringUtils.isNotEmpty(sb)) {
            throw new KDBizException(new ErrorCode("40002", sb.toString()));
        }
    }

    /**
     * 校验自定义入参表单字段数据
     * @param ffields 自定义入参信息
     */
    private String validEntryParam(Object ffields) {
        // Checks each field map. A missing fextractfield throws at once; all other problems are
        // collected with 1-based row numbers. Limits: fextractfield 30, ffieldtype 20 and an
        // existing cvp_field_types id, fexdescription 100, foutput 100, ftablename 50. Returns an
        // empty string when every row passes.
        StringBuilder sb = new StringBuilder();
        List<Map> lists = JSON.parseArray(ffields.toString(), Map.class);
        for (int i = 0; i < lists.size(); i++) {
            Map<String, Object> map = lists.get(i);
            Object fextractfield = map.get("fextractfield");
            Object ffieldtype = map.get("ffieldtype");
            Object fexdescription = map.get("fexdescription");
            Object foutput = map.get("foutput");
            Object ftablename = map.get("ftablename");
            if (fextractfield == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("字段名不能为空，请核实后再试。", "OcrServiceImpl_205", APPID)));
            }
            // 校验字段长度
            String extractFResult = validParamLength(fextractfield.toString(), "fextractfield", 30, i);
            if (StringUtils.isNotEmpty(extractFResult)) {
                sb.append(extractFResult).append("\n");
            }

            if (ffieldtype != null && StringUtils.isNotEmpty(ffieldtype.toString())) {
                // 校验类型ID是否存在
                String ffieldResult = validParamLength(ffieldtype.toString(), "ffieldtype", 20, i);
                if (StringUtils.isNotEmpty(ffieldResult)) {
                    sb.append(ffieldResult).append("\n");
                }
                // The type id is looked up once per row, so n rows with a type cost n single-row
                // queries.
                QFilter qFilter = new QFilter("id", "=", ffieldtype);
                DynamicObject ftypeObj = BusinessDataServiceHelper.loadSingle("cvp_field_types", "id", new QFilter[]{qFilter});
                if (ftypeObj == null) {
                    sb.append(ResManager.loadKDString(String.format("第%d行字段类型%d不存在\n", i + 1, Long.parseLong(ffieldtype.toString())), "OcrServiceImpl_212", "ai-cvp-msevice"));
                }
            }
            if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                String fexdescResult = validParamLength(fexdescription.toString(), "fexdescription", 100, i);
                if (StringUtils.isNotEmpty(fexdescResult)) {
                    sb.append(fexdescResult).append("\n");
                }
            }
            if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                String foutputResult = validParamLength(foutput.toString(), "foutput", 100, i);
                if (StringUtils.isNotEmpty(foutputResult)) {
                    sb.append(foutputResult).append("\n");
                }
            }
            if (ftablename != null && StringUtils.isNotEmpty(ftablename.toString())) {
                String ftableNameResult = validParamLength(ftablename.toString(), "ftablename", 50, i);
                if (StringUtils.isNotEmpty(ftableNameResult)) {
                    sb.append(ftableNameResult).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 校验参数长度
     * @param param 参数值
     * @param key 参数属性
     * @param len 参数属性长度
     * @return 提示语
     */
    private String validParamLength(String param, String key, int len, int i) {
        // Returns null when param is empty or at most len characters long. Otherwise returns a
        // message naming key and len, prefixed with row i+1 when i is 0 or more. Example: a
        // 51-character fname with i = -1 gives the plain message for fname over 50; with i = 2 the
        // message starts with row 3.
        if (StringUtils.isNotEmpty(param) && ((param.length() > len))) {
            String alertMsg;
            if (i >= 0) {
                alertMsg = String.format("第%d行参数%s超过系统可支持长度%d，请核实后再试。", i + 1, key, len);
            } else {
                alertMsg = String.format("参数%s超过系统可支持长度%d，请核实后再试。", key, len);
            }
            return ResManager.loadKDString(alertMsg,"OcrServiceImpl_206", APPID);
        }
        return null;
    }

    /**
     *  查询智能填单异步任务状态信息
     */
    @Override
    public String queryTieTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
    }

    /**
     *  创建表格对比任务信息
     */
    @Override
    public String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    /**
     ** 查询表格对比任务结果信息
     */
    @Override
    public String queryTdaTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
    }

    /**
     * 投屏复杂文档提取(对外使用)
     *
     * @param fileUrl    文件链接（文件的MD5，info业务对象的相对路径或绝对路径）
     * @param extractTable 是否对表格进行抽取
     * @param extractImageInDoc 是否抽取图片
     * @param docWithSiteAndPage 是否抽取位置信息、json是否包含页码
     * @param tableOutType 表格输出类型
     */
    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType) {
        // OpenAPI calls have no business task id or callback and are recorded with status O; the
        // other public overloads use status N.
        return complexDocExtract(null, fileUrl, extractTable,
                extractImageInDoc, docWithSiteAndPage, tableOutType, null, "O");
    }

    /**
     * 投屏复杂文档提取-兼容v1版本使用(对内)
     *
     * @param fileUrl    文件链接（文件的MD5，info业务对象的相对路径或绝对路径）
     * @param extractTable 是否对表格进行抽取
     * @param bizCallBackInfo  回调信息，业务端传，老版本带回调的服务才有该字段
     * @deprecated
     */
    @Deprecated
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable,
                                    boolean extractImageInDoc, Map<String, String> bizCallBackInfo) {
        // This overload turns off position and page info and asks for JSON table output.
        return complexDocExtract(bizTaskId, fileUrl, extractTable,
                extractImageInDoc, false, TableOutputTypeEnum.JSON.getType(), bizCallBackInfo, "N");
    }

    /**
     * 投屏复杂文档提取-兼容v1版本使用(对内)
     *
     * @param fileUrl    文件链接（文件的MD5，info业务对象的相对路径或绝对路径）
     * @param extractTable 是否对表格进行抽取
     * @param bizCallBackInfo  回调信息，业务端传，老版本带回调的服务才有该字段
     * @deprecated
     */
    @Deprecated
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable,
                                    boolean extractImageInDoc, String tableOutType, Map<String, String> bizCallBackInfo) {
        // Like the overload above, but keeps the caller's table output type; position and page
        // information stay off.
        return complexDocExtract(bizTaskId, fileUrl, extractTable, extractImageInDoc, false, tableOutType, bizCallBackInfo, "N");
    }

    /**
     * 投屏复杂文档提取
     *
     * @param bizParam    业务参数
     * @param bizCallBackInfo  回调信息，业务端传，老版本带回调的服务才有该字段
     * @return 处理结果
     */
    @Override
    public String complexDocExtract(Map<String, Object> bizParam, Map<String, String> bizCallBackInfo) {
        // Map-based entry. It reads the six known keys from bizParam and forwards them with status
        // N. A null or empty map returns 40002 at once, with no call record.
        String requestId = RequestContext.get().getRequestId();
        if (bizParam == null || bizParam.isEmpty()) {
            AlgoResultData resultData = new AlgoResultData();
            resultData.setErrorCode(40002);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }
        Object bizTaskIdObj =  bizParam.get("bizTaskId");
        Object fileUrlObj =  bizParam.get("fileUrl");
        Object extractTableObj =  bizParam.get("extractTable");
        Object extractImageInDocObj =  bizParam.get("extractImageInDoc");
        Object docWithSiteAndPageObj =  bizParam.get("docWithSiteAndPage");
        Object tableOutTypeObj =  bizParam.get("tableOutType");
        boolean extractTable = false;
        boolean extractImageInDoc = false;
        boolean docWithSiteAndPage = false;
        // Absent keys stay null, not the string "null".
        String bizTaskId = bizTaskIdObj == null ? null : bizTaskIdObj.toString();
        String fileUrl = fileUrlObj == null ? null : fileUrlObj.toString();
        // A missing tableOutType becomes the string "null", and that is what getTableOutputType
        // receives.
        String tableOutType = String.valueOf(tableOutTypeObj);
        if (extractTableObj != null) {
            // Boolean.parseBoolean accepts only "true" in any case, so values such as "1" or "yes"
            // count as false.
            extractTable = Boolean.parseBoolean(extractTableObj.toString());
        }
        if (extractImageInDocObj != null) {
            extractImageInDoc = Boolean.parseBoolean(extractImageInDocObj.toString());
        }
        if (docWithSiteAndPageObj != null) {
            docWithSiteAndPage = Boolean.parseBoolean(docWithSiteAndPageObj.toString());
        }
        return complexDocExtract(bizTaskId, fileUrl, extractTable,
                extractImageInDoc, docWithSiteAndPage, tableOutType, bizCallBackInfo,"N");
    }

    /**
     * 投屏复杂文档提取
     *
     * @param fileUrl    文件链接（文件的MD5，info业务对象的相对路径或绝对路径）
     * @param extractTable 是否对表格进行抽取
     * @param extractImageInDoc 是否抽取图片
     * @param docWithSiteAndPageNum 是否抽取位置信息、json是否包含页码
     * @param tableOutputType 表格输出类型
     * @param bizCallBackInfo  回调信息，业务端传，老版本带回调的服务才有该字段
     * @param status 调用接口类型
     * @return 处理结果
     */
    private String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable
            , boolean extractImageInDoc, boolean docWithSiteAndPageNum, String tableOutputType
            , Map<String, String> bizCallBackInfo, String status) {
        // 开始执行时间
        long startTime = System.currentTimeMillis();
        // Runs in two phases. The first fixes the table output type, loads the file behind
        // fileUrl, counts its pages and parses bizTaskId; a failure there is recorded by
        // saveApiInfo without any license report. The second checks the license for pageNum pages
        // under traceId, starts the upload in the background, stores a running cvp_ctie_history
        // row and links traceId to the task id. Failure replies use reqId with 40002 or 40000, and
        // the success reply carries the task id as data.
        String reqId = RequestContext.get().getRequestId();
        AlgoResultData resultData = new AlgoResultData();
        // 调用流水唯一标识
        String traceId = UUID.randomUUID().toString();
        long taskId = -1;
        int pageNum = 0;
        Long fileId = null;
        long bizTaskIdLong = 0L;
        byte[] bytes;
        String fileName;
        try {
            // 确定表格输出类型
            tableOutputType = getTableOutputType(tableOutputType, extractTable);
            // 根据url获取并校验文件
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            logger.info("文件名称:{}", map.get("fileName"));
            bytes = (byte[]) map.get("bytes");
            logger.info("bytes大小：{}", bytes.length);
            fileName = (String) map.get("fileName");
            // The bytes are also saved as a temp file so CommonUtil.fileValid can check them. The
            // page count and file id it returns are sent with the upload.
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = getFilePageNum(bytes, fileName);
            if (algoPageNumAndFileIdVO != null) {
                pageNum = algoPageNumAndFileIdVO.getPageNum();
                logger.info("页码数:{}", pageNum);
                fileId = algoPageNumAndFileIdVO.getFileId();
            }
            // A page count of 0, including when fileValid returned nothing, stops the request
            // before any license check.
            if (pageNum == 0) {
                throw new KDBizException(new ErrorCode("40002", "获取文件页码数异常，请联系管理员处理。"));
            }
            try {
                if (StringUtils.isNotEmpty(bizTaskId)) {
                    // An empty bizTaskId leaves 0, which reqAlgoAsyncForCreateTask takes to mean
                    // that a new task id must be generated.
                    bizTaskIdLong = Long.parseLong(bizTaskId);
                }
            } catch (NumberFormatException e) {
                logger.error("输入非长整型任务id异常", e);
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("bizTaskId需要传主键类型字符串，请核实后再试。"
                        , "OcrServiceImpl_211", APPID)));
            }
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // The exception's own code only goes into the call record; the reply code is 40002 for
            // every business error in this phase.
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", APPID) : errorCode.getMessage();
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", message);
            resultData.setErrorCode(40002);
            resultData.setRequestId(reqId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("未知异常", ex);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", ex.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(reqId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }

        // A ByteArrayInputStream over the checked bytes feeds the upload; doReqAlgo closes it when
        // the background request ends.
        try (InputStream is = new ByteArrayInputStream(bytes)) {
            // 提取任务创建前校验License，不通过则抛出异常
            if (!LicenseUtils.checkLicense(pageNum, LicenseCountServiceNameEnum.COMPLEX_DOC_EXTRACT.getName(), traceId)) {
                throw new KDBizException(ResManager.loadKDString("许可校验不通过，请检查平台是否有【视觉识别服务】许可或可用流量是否大于0", "OcrServiceImpl_207", APPID));
            }
            // 校验通过，请求提取：创建异步任务
            taskId = reqAlgoAsyncForCreateTask(bizTaskIdLong, is, fileName, pageNum, fileId,
                    extractTable, extractImageInDoc, docWithSiteAndPageNum);
            // The task id is known now, although the background upload may still be running. The
            // history row below records the options that doQueyCtieResult later reads back.
            CtieDBvo ctieDBvo = new CtieDBvo();
            ctieDBvo.setTaskId(taskId);
            ctieDBvo.setCallbackInfo(bizCallBackInfo);
            ctieDBvo.setDocName(fileName);
            ctieDBvo.setDocPath(fileUrl);
            ctieDBvo.setStatus("running");
            ctieDBvo.setPageCount(pageNum);
            ctieDBvo.setExtractImageInDoc(extractImageInDoc);
            ctieDBvo.setExtractTable(extractTable);
            ctieDBvo.setTableOutputType(tableOutputType);
            ctieDBvo.setDocWithSiteAndPage(docWithSiteAndPageNum);
            // 保存数据库
            record2Db(ctieDBvo, status, startTime);
            // 建立调用流水唯一标识、复杂文档提取任务id关系
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), traceId);
            // Hands the current request context to CtiePullResultServiceNew.executeQuery;
            // queryComplexDocExtractInfo calls the same before every lookup.
            CtiePullResultServiceNew.executeQuery(RequestContext.get());
            resultData.setData(taskId);
            resultData.setRequestId(RequestContext.get().getTraceId());
            resultData.setDescription("ok");
            resultData.setErrorCode(0);
            return JSON.toJSONString(resultData);
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", APPID) : errorCode.getMessage();
            // taskId is still -1 when the failure came before it was assigned, for example a
            // failed license check, so "-1" is what gets reported.
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", message);
            resultData.setErrorCode(40002);
            resultData.setRequestId(reqId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("未知异常", ex);
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", ex.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(reqId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }
    }

    /**
     * 表格输出类型
     * @param tableOutputType 请求的表格输出类型
     * @param extractTable 是否对表格进行抽取
     * @return 实际使用的表格输出类型
     */
    private String getTableOutputType(String tableOutputType, boolean extractTable) {
        // Without table extraction the type is json. With it, TableOutputTypeEnum maps the
        // requested value, which may be the string "null" from the map-based entry.
        if (extractTable) {
            tableOutputType = TableOutputTypeEnum.getOutputType(tableOutputType);
        } else {
            // 不提取表格时默认json
            tableOutputType = "json";
        }
        logger.info("table output type:{}", tableOutputType);
        return tableOutputType;
    }

    /**
     * 调用算法，创建复杂文档提取任务
     *
     * @return 任务id
     */
    private long reqAlgoAsyncForCreateTask(long bizTaskId, InputStream is, String fileName, int pageNum,
                                           Long fileId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum) {
        // A bizTaskId of 0 means none was given, so a new id is generated from the
        // cvp_ctie_history sequence; otherwise the caller's id becomes the task id. The upload
        // runs on the shared thread pool and this id is returned before it finishes, with
        // doReqAlgo sending it as the taskId form field.
        Long taskId = 0L == bizTaskId ? DB.genLongId("cvp_ctie_history"): bizTaskId;
        ThreadUtils.get().execute(() -> {
            try {
                doReqAlgo(taskId + "", "A", is,
                        fileName, getExtractPageNum(pageNum), fileId,
                        extractTable, extractImageInDoc, docWithSiteAndPageNum);
            } catch (Throwable e) {
                // Any failure in the background upload, errors included, marks the history row
                // with this task id as error with a create-failed progress text, but only if that
                // row can be found.
                logger.error("创建复杂提取任务异常", e);
                QFilter qFilter = new QFilter("taskid", "=", String.valueOf(taskId));
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", new QFilter[]{qFilter});
                if (taskObj != null) {
                    taskObj.set("extractstatus", "error");
                    taskObj.set("progressinfo", "创建任务失败");
                    SaveServiceHelper.update(new DynamicObject[]{taskObj});
                }
            }
        });
        return taskId;
    }

    /**
     * 信息数据保存数据库
     * @param vo 请求信息
     */
    private void record2Db(CtieDBvo vo, String status, long startTime) {
        // Creates the cvp_ctie_history row for a new task. It gets a fresh id, a bill number from
        // the entity's code rule, the given status, the callback as JSON, the document name and
        // path, and the extraction options so later queries can rebuild the output. A successful
        // call is then recorded with the task id.
        long taskId = vo.getTaskId();
        String taskStatus = vo.getStatus();
        Map<String, String> callbackInfo = vo.getCallbackInfo();
        String docName = vo.getDocName();
        String docPath = vo.getDocPath();
        DynamicObject ctieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        ctieHistoryObj.set("id", DB.genLongId("cvp_ctie_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ctieHistoryObj.getDataEntityType().getName(), ctieHistoryObj, null);
        ctieHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ctieHistoryObj));
        ctieHistoryObj.set("billstatus", "A");
        ctieHistoryObj.set("taskid", taskId);
        ctieHistoryObj.set("docname", docName);
        ctieHistoryObj.set("docpath", docPath);
        // A null callback serializes as the text "null".
        ctieHistoryObj.set("callback", JSON.toJSONString(callbackInfo));
        ctieHistoryObj.set("extractstatus", taskStatus);
        ctieHistoryObj.set("createtime",  startTime);
        ctieHistoryObj.set("creator", RequestContext.get().getCurrUserId());

        ctieHistoryObj.set("pagecount", vo.getPageCount());
        ctieHistoryObj.set("extracttable", vo.getExtractTable());
        ctieHistoryObj.set("extractimageindoc", vo.getExtractImageInDoc());
        ctieHistoryObj.set("docwithsiteandpage", vo.getDocWithSiteAndPage());
        ctieHistoryObj.set("tableoutputtype", vo.getTableOutputType());
        ctieHistoryObj.set("progressinfo", ResManager.loadKDString("文件传输中...","OcrServiceImpl_110", APPID));

        SaveServiceHelper.save(new DynamicObject[]{ctieHistoryObj});
        logger.info("调用方式：{}", status);
        OcrControlUtils.saveApiInfo(status, 0, 0, "cvp_ctie_history", 0L,
                RequestContext.get(), "cvp_template", taskId);
    }

    /**
     * Lists every page from 1 to pageNum: 3 gives [1, 2, 3], and 0 gives an empty list.
     */
    private List<Integer> getExtractPageNum(int pageNum) {
        List<Integer> pages = new ArrayList<>(pageNum);
        for (int i = 0; i < pageNum; i++) {
            pages.add(i + 1);
        }
        return pages;
    }

    /**
     * Saves the bytes as a temp file and passes it to CommonUtil.fileValid with the allowed
     * extensions and the numbers 52,428,800 (50 × 1024 × 1024) and 500. The result carries the
     * page count and file id used for the task.
     */
    private AlgoPageNumAndFileIdVO getFilePageNum(byte[] bytes, String fileName) throws Exception {
        // 保存临时文件获取文件id
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
        return CommonUtil.fileValid(tempFileId, fileName, null,
                "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 50 * 1024L * 1024L, 500);
    }

    /**
     * Builds the multipart create-task request. It has text fields for config, source, tenant, the
     * three extraction flags, fileId (empty when null or 0), the sorted page list joined with
     * commas such as "1,2,3", and taskId ("0" if empty), plus the file stream. A failed post or a
     * reply with a non-zero code throws; on success the method returns data.taskId. The input
     * stream is closed in every case.
     */
    private long doReqAlgo(String taskId, String businessConfig, InputStream in, String fileName,
                                     List<Integer> pageList, Long fileId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum) {

        try {
            RequestContext requestContext = RequestContext.get();
            // 调用算法
            String tenantCode = requestContext.getTenantCode();
            String tenantName = requestContext.getTenantInfo().getName();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // UTF-8 with browser-compatible mode writes the file name and text fields in UTF-8 and
            // keeps the part headers minimal.
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            multipartEntityBuilder.addTextBody("extractTable", String.valueOf(extractTable));
            multipartEntityBuilder.addTextBody("extractImageInDoc", String.valueOf(extractImageInDoc));
            multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", String.valueOf(docWithSiteAndPageNum));
            multipartEntityBuilder.addTextBody("fileId", fileId != null && fileId != 0L ? fileId+"" : "");
            logger.info("源文件传递文件流...");
            multipartEntityBuilder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA, fileName);
            String pageNums = pageList.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
            multipartEntityBuilder.addTextBody("targetPageNums", pageNums);
            multipartEntityBuilder.addTextBody("taskId", StringUtils.isEmpty(taskId) ? "0" : taskId);
            HttpEntity httpEntity = multipartEntityBuilder.build();
            String resultStr;
            logger.info("创建复杂文档提取");
            try {
                resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", httpEntity);
            } catch (Exception e) {
                logger.error("请求异常", e);
                throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。", "OcrserviceImpl_200", APPID));
            }
            logger.info(String.format("CTIE 创建任务完成,请求返回结果：%s", resultStr));
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            if (resultData == null || resultData.getErrorCode() != 0) {
                throw new KDBizException(new ErrorCode("402001",
                        ResManager.loadKDString("创建任务失败，请联系管理员处理。", "OcrServiceImpl_210", APPID)));
            } else {
                // data arrives as a generic object, so it is re-parsed from its string form before
                // taskId is read.
                JSONObject jsonObject = JSON.parseObject(resultData.getData().toString());
                return jsonObject.getLong("taskId");
            }
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * 查询文档提取任务
     *
     * @param taskId 任务id
     * @return 信息
     */
    @Override
    public String queryComplexDocExtractInfo(String taskId) {
        // The pull service is started before the stored row is read. getOrCreate supplies a
        // context when the thread has none.
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        // do { } while (false) runs once and lets break leave early for an empty task id.
        do {
            if (StringUtils.isEmpty(taskId)) {
                algoResultData.setErrorCode(40002);
                algoResultData.setDescription(ResManager.loadKDString("任务不存在", "OcrServiceImpl_201", APPID));
                algoResultData.setRequestId(traceId);
                break;
            }
            try {
                CtieResultVO ctieResultVO = doQueyCtieResult(taskId);
                algoResultData.setData(ctieResultVO);
                algoResultData.setRequestId(traceId);
                algoResultData.setDescription("ok");
                algoResultData.setErrorCode(0);
            } catch (KDException e) {
                logger.error("业务异常", e);
                ErrorCode errorCode = e.getErrorCode();
                String code = errorCode.getCode();
                String message = errorCode.getMessage();
                algoResultData.setRequestId(traceId);
                algoResultData.setDescription("fail " + message);
                // The KDException's code string is parsed as the reply code, and the description
                // gets the prefix fail.
                algoResultData.setErrorCode(Integer.parseInt(code));
            } catch (Exception e) {
                logger.error("查询失败", e);
                algoResultData.setRequestId(traceId);
                algoResultData.setDescription(ResManager.loadKDString("fail 未知的异常，请联系管理员处理。", "OcrServiceImpl_102", APPID));
                algoResultData.setErrorCode(40000);
            }
        } while (false);
        return JSON.toJSONString(algoResultData);
    }

    /**
     * Receives callbacks for streamed model tasks. Each item carries the model task id, a status,
     * a result chunk and an error code. With code "0", a running item appends its chunk's text to
     * the cached partial result, while a success item finishes the task from the cached text,
     * stores the results, clears the cache and reports a successful use for non-test tasks. A
     * non-zero code is retried on a connection reset or read timeout and fails otherwise. Any
     * exception marks both history records as error and calls back the business system.
     */
    @Override
    public void llmStreamResponseHandler(List<Map<String, String>> data) {
        logger.info("开始回调,回调结果：{}", JSON.toJSONString(data));
        DynamicObject historyObj = null;
        DynamicObject llmHistoryObj = null;
        String ieTaskId = null;
        try {
            if (data != null && !data.isEmpty()) {
                for (Map<String, String> map : data) {
                    String taskId = map.get("id"); // 任务id
                    String status = map.get("status"); // 回调状态
                    String result = map.get("result"); // 返回结果
                    String errorCode = map.get("errorCode"); // 错误码
                    String message = map.get("message"); // 错误信息
                    QFilter qFilter = new QFilter("llmtaskid", "=", taskId);
                    llmHistoryObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag,layoutdata_tag,pageinfo_tag,requesttask,ieplan,firstextract,extractstatus,iehistory,llmtaskid,modifytime",
                            new QFilter[]{qFilter});
                    // The model task id must map to a cvp_ie_llm_history row, whose iehistory
                    // field holds the id of the owning cvp_ie_history row.
                    if (llmHistoryObj == null) {
                        throw new KDBizException("回调的大模型提取任务不存在，请检查。任务id:" + taskId);
                    }
                    String iehistory = llmHistoryObj.getString("iehistory");
                    historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
                    ieTaskId = historyObj.getString("taskid");
                    StringBuilder llmResult;
                    // Only the exact code "0" is success; a null, empty or other code goes to the
                    // else branch.
                    if (StringUtils.isNotEmpty(errorCode) && "0".equals(errorCode)) {
                        if (StringUtils.isNotEmpty(status)) {
                            llmResult = new StringBuilder(this.getLLMResult(taskId));
                            // A terminal item is handled before its own chunk would be appended,
                            // so a terminal item's text is never added. Only status success
                            // finishes the task. Example: result "data: [DONE]" with status
                            // running throws, while status success with any result finishes.
                            if ("data: [DONE]".equals(result) || !"running".equals(status)) {
                                if ("success".equals(status)) {
                                    this.doAfterHandler(llmResult.toString(), llmHistoryObj, historyObj);
                                    // The cached text is cleared once it has been processed. Test
                                    // runs (istest) skip both the license report and the business
                                    // callback below.
                                    this.removeLLMResult(taskId);
                                    // 扣减大模型次数
                                    if (!historyObj.getBoolean("istest")) {
                                        LicenseUtils.ensureCallNumToAlgoAsync(true, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                                        // 文档命令回调业务系统
                                        CommonUtil.doCallBack(historyObj);
                                    }
                                    // continue moves on to the next item, so the append below does
                                    // not run for a finished task.
                                    continue;
                                } else {
                                    this.logger.error("未知异常，任务id:{}", taskId);
                                    throw new KDBizException("未知回调信息,请检查。");
                                }
                            }

                            if (StringUtils.isNotEmpty(result)) {
                                // Example: a chunk whose choices[0].delta.content is "Party A" and
                                // whose finish_reason is null adds that text, and the new total is
                                // written back to the cache.
                                llmResult.append(getResult(result));
                                this.setLLMResult(taskId, llmResult.toString());
                            }
                        }
                    } else {
                        logger.info("请求aicc返回异常，errorcode:{},message:{}", errorCode, message);
                        // Only code aicc.100007 with a reset or timeout message is retried. The
                        // retry starts a new model task, and this item is then finished without
                        // error.
                        if (errorCode.equals("aicc.100007") && (message.contains("Connection reset") || message.contains("Read timed out"))) {
                            // 通信过程异常，回调超时或重置，重新提交任务，写记录数据，变更当前任务状态，单据重新提出任务，走现有查询及回调逻辑
                            this.reRequestForLLM(llmHistoryObj);
                        } else {
                            throw new KDBizException(new ErrorCode(errorCode, message));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("回调结果失败,data信息：{}", JSON.toJSONString(data), e);
            // On failure the IE history is marked error, with the message cut to 200 characters. A
            // failed use is reported unless the task is a test, and the business system is still
            // called back before the save.
            if (historyObj != null) {
                if (!historyObj.getBoolean("istest") && StringUtils.isNotEmpty(ieTaskId)) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                }
                historyObj.set("extractstatus", "error");
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message) && message.length() > 200) {
                    message = message.substring(0, 200);
                }
                historyObj.set("progressinfo", StringUtils.isEmpty(message) ? ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。", "OcrserviceImpl_301", APPID) : message);
                // 文档命令回调业务系统
                CommonUtil.doCallBack(historyObj);
                SaveServiceHelper.update(new DynamicObject[]{historyObj});
            }
            if (llmHistoryObj != null) {
                llmHistoryObj.set("extractstatus", "error");
                SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
            }
        }

    }

    // 回调通信异常时，重新创建大模型提取任务
    private void reRequestForLLM(DynamicObject llmHistoryObj) {
        // Rebuilds the model request from the stored document text, the plan's document
        // description and its field parameters, and creates a new model task. The task is recorded
        // as a new llm history row with firstextract and requesttask set. The old row is then
        // marked requesttask false, and the IE history is pointed at the new model task id.
        String iehistory = llmHistoryObj.getString("iehistory");
        DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
        // 提交任务前判断是否多次重提，已经重提过两次，就不再重提
        QFilter qFilter = new QFilter("iehistory", "=", iehistory);
        QFilter repealFilter = new QFilter("requesttask", "=", false);
        DynamicObject[] llmHisObjList = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,extractstatus,requesttask", new QFilter[]{qFilter, repealFilter});
        // Refuses another retry once two or more llm history rows of this IE task have requesttask
        // false; each retry sets the row it replaces to false.
        if (llmHisObjList != null && llmHisObjList.length >= 2) {
            throw new KDBizException(OcrCommon.ResCode.repeal_times_out());
        }
        Map<String, String> varParams = new HashMap<>(10);
        DynamicObject iemould = llmHistoryObj.getDynamicObject("ieplan");
        Object pkValue = iemould.getPkValue();
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan", "id,number,docdescrip,llmentryentity,llmentryentity.llmtabnum,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput");
        varParams.put("docWord", historyObj.getString("docstr_tag"));
        varParams.put("docDescription", planObj.getString("docdescrip"));
        varParams.put("fieldParam", CommonUtil.getFieldParam(planObj));
        //重新创建新任务进行提取
        logger.info("aicc回调http超时或重置，重新创建新任务提取。");
        String taskId = CommonUtil.createLLMTask(varParams);
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("layoutdata_tag", llmHistoryObj.getString("layoutdata_tag"));
        ieLLMhistoryObj.set("pageinfo_tag", llmHistoryObj.getString("pageinfo_tag"));
        ieLLMhistoryObj.set("ieplan", pkValue);
        ieLLMhistoryObj.set("llmtaskid", taskId);
        ieLLMhistoryObj.set("iehistory", iehistory);
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(),
                ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime", new Date());
        // modifytime is read back from createtime so both fields hold the same moment.
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus", "running");
        ieLLMhistoryObj.set("firstextract", true);
        ieLLMhistoryObj.set("requesttask", true);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
        llmHistoryObj.set("requesttask", false);
        SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
        historyObj.set("llmtaskid", taskId);
        SaveServiceHelper.update(new DynamicObject[]{historyObj});
    }

    /**
     * Parses one streamed chunk of the form data: {json} and returns the text in
     * choices[0].delta.content, or an empty string when there is none. A chunk that does not start
     * with data:, or whose finish_reason is anything other than null or stop, throws 405001.
     */
    private String getResult(String result) {
        // 逐步写结果
        if (result.startsWith("data:")) {
            // 写结果
            String dataStr = result.substring(result.indexOf("data:") + 5);
            JSONObject jsonObject = JSON.parseObject(dataStr);
            JSONArray choices = jsonObject.getJSONArray("choices");
            Object finishReason = ((JSONObject) choices.get(0)).get("finish_reason");
            if (finishReason == null || finishReason.equals("stop")) {
                Object content = ((JSONObject) ((JSONObject) choices.get(0)).get("delta")).get("content");
                if (content != null)
                    return content.toString();
                return "";
            }
        }
        throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
    }

    /**
     * Turns the full model reply into stored results. The text is cut to its outer braces, its
     * keys are normalized, and it is matched against the plan's model field rows, split into
     * common and table fields by whether llmtabname is set. A first extraction may start a second
     * one for missing common fields and stores the table results. A second extraction merges with
     * the first's stored result. The llm history row is saved as success, then the IE history is
     * updated from a fresh read.
     */
    private void doAfterHandler(String result, final DynamicObject llmHistoryObj, DynamicObject ieHistory) {
        logger.info("结果：{}", result);
        JSONObject jsonResult = beforeParse(result);

        jsonResult = preHandleResult(jsonResult);
        DynamicObject ieplan = llmHistoryObj.getDynamicObject("ieplan");
        DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle(ieplan.getPkValue(), "cvp_ie_mouldplan", "id,number,businessconfig,usellmextract,llmentryentity,llmentryentity.llmtabnum,llmentryentity.seq,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput");
        if (iePlanObj != null) {
            DynamicObjectCollection llmObjCol = iePlanObj.getDynamicObjectCollection("llmentryentity");
            boolean firstextract = llmHistoryObj.getBoolean("firstextract");
            logger.info("是否第一次提取：{}", firstextract);
            if (llmObjCol != null && !llmObjCol.isEmpty()) {
                String newLLMTaskId = null;
                //非表格字段
                List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                //表格字段
                List<DynamicObject> llmTableFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                if (firstextract) {
                    logger.info("第一次大模型提取，检查是否需要再次提取");
                    // Missing common fields start a second model task here, before this reply's
                    // results are saved.
                    newLLMTaskId = needReExtractLLM(llmCommonFieldsList, jsonResult, ieHistory);
                    logger.info("二次提取任务id:{}", newLLMTaskId);
                }
                if (!llmCommonFieldsList.isEmpty()) {
                    // On a first extraction every common field gets an entry, empty when missing.
                    // On a second extraction only fields present in the reply are kept, so in
                    // addAllLLMResult they overwrite the first values and nothing else changes.
                    Map<String, List<GeneralIEResult.Dict>> llmTieInfo = buildCommonFields(llmCommonFieldsList, jsonResult, firstextract);
                    if (!llmTieInfo.isEmpty()) {
                        ieLLMExtractResultVO.setLlmInfo(llmTieInfo);
                    }
                }
                if (!firstextract) {//表示是二次提取
                    //将多次的结果合并为结果集
                    //查询所有的历史记录，合并
                    addAllLLMResult(ieLLMExtractResultVO, ieHistory.getPkValue().toString());
                } else {
                    if (!llmTableFieldsList.isEmpty()) {
                        Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(llmTableFieldsList, jsonResult);
                        if (llmTieTableInfo != null) {
                            logger.info("获取到的结果：{}", JSON.toJSONString(llmTieTableInfo));
                        }
                        ieLLMExtractResultVO.setLlmTableInfo(llmTieTableInfo);
                    }
                }

                llmHistoryObj.set("llmresult_tag", JSON.toJSONString(ieLLMExtractResultVO));
                llmHistoryObj.set("extractstatus", "success");
                llmHistoryObj.set("modifytime", new Date());
                SaveServiceHelper.update(llmHistoryObj);
                //重新查询ie任务的最新状态后再更新
                DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history");
                // Status and progress come from a fresh read of the same row, not from the copy
                // loaded at the start of the callback.
                ieHistory.set("extractstatus", lastIeHistory.getString("extractstatus"));
                ieHistory.set("progressinfo", lastIeHistory.getString("progressinfo"));
                // While a second extraction runs, the IE history points at the new model task and
                // keeps the status it was read with.
                if (StringUtils.isNotEmpty(newLLMTaskId)) {
                    logger.info("更新二次提取任务id");
                    ieHistory.set("llmtaskid", newLLMTaskId);
                } else {
                    logger.info("更新最后结果");
                    ieHistory.set("llmtaskid", llmHistoryObj.getString("llmtaskid"));
                    String extractStatus = lastIeHistory.getString("extractstatus");
                    // A task that is already success, error or cancel keeps its status. Otherwise
                    // extract_suc becomes success and any other state becomes llm_suc.
                    if (!Arrays.asList("success", "error", "cancel").contains(extractStatus)) {
                        boolean ieResult = "extract_suc".equals(extractStatus);
                        if (ieResult) {
                            ieHistory.set("extractstatus", "success");
                            ieHistory.set("progressinfo", ResManager.loadKDString("提取完成", "OcrServiceImpl_010", "ai-cvp-common"));
                        } else {
                            ieHistory.set("extractstatus", "llm_suc");
                            ieHistory.set("progressinfo", ResManager.loadKDString("大模型提取完成", "OcrServiceImpl_011", "ai-cvp-common"));
                        }
                    }
                    logger.info("任务提取状态:{}", ieHistory.getString("extractstatus"));
                }
                SaveServiceHelper.update(new DynamicObject[]{ieHistory});
            }


        }
    }

    /**
     * Copies the JSON tree, passing every key through matchBraceAndBlankStrForKey and recursing
     * into objects and into objects inside arrays. Array elements that are not objects, such as
     * plain strings, are not carried into the copy. A null or empty input returns null.
     */
    private JSONObject preHandleResult(JSONObject jsonResult) {
        JSONObject resultObj = null;
        if (jsonResult != null && !jsonResult.isEmpty()) {
            resultObj = new JSONObject(jsonResult.size());
            Iterator<Map.Entry<String, Object>> entryIterator = jsonResult.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = entryIterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                String newKey = matchBraceAndBlankStrForKey(key);
                Object newValue = value;
                if (value instanceof JSONObject) {
                    newValue = preHandleResult((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(((JSONArray) value).size());
                    for (Object o : (JSONArray) value) {
                        if (o instanceof JSONObject) {
                            jsonArray.add(preHandleResult((JSONObject) o));
                        }
                    }
                    newValue = jsonArray;
                }
                resultObj.put(newKey, newValue);
            }
        }
        logger.info("处理后的结果：{}", JSON.toJSONString(resultObj));
        return resultObj;
    }

    /**
     * 去掉key两端的大括号以及其中的空格
     * @param str
     * @return
     */
    private String matchBraceAndBlankStrForKey(String str) {
        // Example: " {Party A name} " trims to "{Party A name}", loses its outer braces to become
        // "Party A name", then loses all spaces to become "PartyAname". A key without outer braces
        // only loses its spaces, and a null or empty key becomes an empty string.
        if (StringUtils.isNotEmpty(str)) {
            str = str.trim();
            // The pattern is anchored, so braces are removed only when the trimmed key both starts
            // with { and ends with }.
            String braceRegex = "^\\{.*\\}$";
            Pattern pattern = Pattern.compile(braceRegex);
            Matcher matcher = pattern.matcher(str);
            String newKey = "";
            if (matcher.find()) {
                String match = matcher.group();
                logger.info("正则调整提取key，匹配到：{}", match);
                newKey = match.substring(1, match.length() - 1);
            } else {
                newKey = str;
            }
            if (StringUtils.isNotEmpty(newKey) && newKey.contains(" ")) {
                newKey = newKey.replace(" ", "");
            }
            return newKey;
        }

        return "";
    }

    /**
     * 顺便处理出现无法提取不是返回null，而是not found的字段。
     *
     * @param result
     * @return
     */
    private JSONObject beforeParse(String result) {
        // Keeps the text from the first { to the last }, dropping any prose around the JSON: Here:
        // {"a":1} done becomes {"a":1}. Text with no { fails in substring and ends in the generic
        // 403002 branch; invalid JSON ends in the JSON-specific 403002 branch.
        try {
            if (StringUtils.isNotEmpty(result)) {
                //若不以{ 开头，则substring找到第一个{开始的字段。
                if (!result.startsWith("{")) {
                    result = result.substring(result.indexOf("{"));
                }
                if (!result.endsWith("}")) {
                    result = result.substring(0, result.lastIndexOf("}") + 1);
                }
                result = replaceNotFoundForTable(result);
                return JSON.parseObject(result);
            } else {
                throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果为空，清理联系管理员处理。", "OcrServiceImpl_302", APPID)));
            }
        } catch (JSONException ex) {

            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回的结果不是需要的json结构，请联系管理员处理。", "OcrServiceImpl_300", APPID)));

        } catch (Exception e) {

            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果处理异常，请联系管理员处理。", "OcrServiceImpl_301", APPID)));
        }
    }

    /**
     * 将大模型返回结果中的 表格.*[0-9]+.*字段":  "not found 替换为： 表格中的 字段":  []
     *
     * @param result
     * @return
     */
    private String replaceNotFoundForTable(String result) {
        // Matches a quoted key containing 表格, a digit and 字段, then its colon, then text without [
        // or { up to not found, and replaces not found inside that match. Example: "表格 1 字段": "not
        // found" becomes "表格 1 字段": "[]", a string value; buildTableFields reads any non-list
        // table value as no rows.
        String regex = "\"表格.*[0-9]+.*字段\\\":[^\\[{]*not found";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(result);
        String str = "";
        String resStr = "";
        while (matcher.find()) {
            str = matcher.group();
            logger.info("正则前置处理，匹配到：{}", str);
            if (str.contains("not found")) {
                resStr = str.replace("not found", "[]");
                result = result.replace(str, resStr);
            }
        }
        return result;
    }

    /**
     * Merges a second extraction into the first. The common fields of the first row with
     * firstextract set are taken, and this extraction's fields are laid over them, so a field
     * found again replaces its first value. Table results come from the first extraction
     * unchanged. Without a first row nothing changes. When the first row's stored result does not
     * parse, only this extraction's fields remain and the table map is empty.
     */
    private void addAllLLMResult(IeLLMExtractResultVO ieLLMExtractResultVO, String ieHistoryId) {
        //获取同一ie任务的所有大模型历史记录
        QFilter qFilter = new QFilter("iehistory", "=", ieHistoryId);
        DynamicObject[] ieLLMHistorys = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,llmresult_tag,iehistory,firstextract", new QFilter[]{qFilter});
        if (ieLLMHistorys != null && ieLLMHistorys.length > 0) {
            List<DynamicObject> firstObjList = Arrays.stream(ieLLMHistorys).filter(history -> history.getBoolean("firstextract")).collect(Collectors.toList());
            if (!firstObjList.isEmpty()) {
                String llmresult = firstObjList.get(0).getString("llmresult_tag");
                IeLLMExtractResultVO oldVO = JSON.parseObject(llmresult, IeLLMExtractResultVO.class);
                Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>(10);
                if (oldVO != null) {
                    Map<String, List<GeneralIEResult.Dict>> llmTieInfo = oldVO.getLlmInfo();
                    // Example: first {cf1: A, cf2: empty} and second {cf2: B} give {cf1: A, cf2:
                    // B}.
                    map.putAll(llmTieInfo);
                    logger.info("第一次提取字段数量：{}", map.size());
                    if (ieLLMExtractResultVO.getLlmInfo() != null) {
                        map.putAll(ieLLMExtractResultVO.getLlmInfo());
                    }
                    logger.info("合并后数量：{}", map.size());
                    Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo = oldVO.getLlmTableInfo();
                    ieLLMExtractResultVO.setLlmTableInfo(llmTableInfo);
                } else {
                    Map<String, List<GeneralIEResult.Dict>> llmInfo = ieLLMExtractResultVO.getLlmInfo();
                    map.putAll(llmInfo);
                    ieLLMExtractResultVO.setLlmTableInfo(new HashMap<>(1));
                }
                ieLLMExtractResultVO.setLlmInfo(map);
            }
        }

    }

    /**
     * 是否需要再次提取
     *
     * @param llmCommonFieldsList
     * @param jsonResult
     * @param ieHistoryObj
     * @return 返回二次提取的大模型任务id，无需再次提取时返回null
     */
    private String needReExtractLLM(List<DynamicObject> llmCommonFieldsList, JSONObject jsonResult, DynamicObject ieHistoryObj) {
        // Collects the common fields whose names are absent from the reply's 非表格字段 object and, if
        // there are any, starts a second model task asking for just those, with the stored
        // document text. A field present with the value not found does not count as missing.
        // Returns the new task id, or null when nothing is missing; a reply without the 非表格字段
        // object throws 403002.
        logger.info("是否需要再次提取。。。");
        if (llmCommonFieldsList == null || llmCommonFieldsList.isEmpty()
                || jsonResult == null) {
            return null;
        }
        Object commonMapObj = jsonResult.get("非表格字段");
        if (commonMapObj == null) {
            throw new KDBizException(new ErrorCode("403002", "大模型返回结果异常，提取失败。"));
        }
        Map<String, Object> resultMap = (Map<String, Object>) commonMapObj;
        List<DynamicObject> needReExtractList = new ArrayList<>(16);
        for (DynamicObject obj : llmCommonFieldsList) {
            String fName = obj.getString("llmextractfield");
            if (!resultMap.containsKey(fName)) {//字段缺失。
                //获取模型中的原始要求
                needReExtractList.add(obj);
            }


        }
        if (needReExtractList.isEmpty()) {
            return null;
        }
        String commonStr = CommonUtil.buildCommonParams(needReExtractList);
        String docstr = ieHistoryObj.getString("docstr_tag");



        // The first %s receives the field requirements from buildCommonParams and the second the
        // document text; getLLMModelAndPrompt fills both.
        String promptModel = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                "%s\n" +
                "输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为："+
                "{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "输出结果示例:\n" +
                "\n" +
                "{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "}\n" +
                "拆分好的文档片段：\n" +
                "%s";
        Map<String, String> modelMap = getLLMModelAndPrompt(promptModel, commonStr, docstr);
        if (!modelMap.isEmpty()) {
            logger.info("开始创建二次提取任务");
            //创建模型任务
            String llmNewTaskId = createLLMTask(modelMap);
            //创建ie应用新历史记录
            createLLMHistory(ieHistoryObj, llmNewTaskId);
            return llmNewTaskId;
        }


        return null;
    }

    /**
     * 创建二次提取的大模型历史记录。
     *
     * @param ieHistory
     */
    private void createLLMHistory(DynamicObject ieHistory, String llmTaskId) {
        // The new row has firstextract false, so doAfterHandler merges its reply into the first
        // extraction instead of looking for missing fields again.
        Object iePlanPkId = ieHistory.getDynamicObject("iemould").getPkValue();
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("ieplan", iePlanPkId);
        ieLLMhistoryObj.set("llmtaskid", llmTaskId);
        ieLLMhistoryObj.set("iehistory", ieHistory.getPkValue());
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        //数据设置
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime", new Date());
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus", "running");
        ieLLMhistoryObj.set("firstextract", false);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
    }
    /**
     * 调用创建二次大模型提取任务
     * @param modelMap
     * @return
     */
    private String createLLMTask(Map<String, String> modelMap) {
        return CommonUtil.createLLMTask(modelMap.get("prompt"), modelMap.get("service"));
    }

    private Map<String, String> getLLMModelAndPrompt(String promptModel, String commonStr, String docstr) {
        // Picks the service by the length of the filled prompt: up to 25,000 characters uses the
        // 32K service key, and under 110,000 the 128K one. Longer prompts keep the 128K key and
        // cut the document so the total is exactly 110,000. Example: with 2,000 characters of
        // template and fields and a 150,000-character document, the document is cut to 108,000.
        Map<String, String> map = new HashMap<>(10);
        String prompt = String.format(promptModel, commonStr, docstr);
        int length = prompt.length();
        if (length <= 25000) {
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_32K");
        } else if (length < 110000) {
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过110k,截取待提取内容");
            //截取文档内容，使提示词总长度不超过110000
            String format = String.format(promptModel, commonStr, "");
            docstr = docstr.substring(0, 110000 - format.length());
            prompt = String.format(promptModel, commonStr, docstr);
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_128K");
        }
        return map;
    }

    /**
     * For each table of the plan, finds the reply's entry under 表格字段 by the table name with spaces
     * removed, matching the key normalization in preHandleResult. Each row object becomes a map
     * from extract number to text, and the result is keyed by the table's llmtabnum. Example:
     * fields qty (tf1) and price (tf2) with row {qty: 5} give {tf1: 5, tf2: empty}. not found
     * becomes empty, unknown keys are ignored, and a table missing from the reply maps to an empty
     * list.
     */
    private Map<String, List<Map<String,GeneralIEResult.Dict>>> buildTableFields(List<DynamicObject> llmTableFieldsList, JSONObject jsonResult) {

        Map<String, List<Map<String,GeneralIEResult.Dict>>> map = new HashMap<>(10);
        if(llmTableFieldsList == null || llmTableFieldsList.isEmpty() || jsonResult == null) {
            return map;
        }
        Map<String, List<DynamicObject>> tables = getTargetTables(llmTableFieldsList);
        JSONObject resultObj = jsonResult.getJSONObject("表格字段");
        logger.info("提取到的表格名称:{}", resultObj != null ? JSON.toJSONString(resultObj.keySet()):"");
        for(Map.Entry<String, List<DynamicObject>> entry : tables.entrySet()) {
            String tableKey = entry.getKey();
            logger.info("tableKey:{}",tableKey);
            List<DynamicObject> value= entry.getValue();
            Map<String,DynamicObject> fMap = new HashMap<>(value.size());
            for(DynamicObject v : value) {
                String llmextractfield = v.getString("llmextractfield");
                fMap.put(llmextractfield, v);
            }
            // All fields of one table share llmtabnum, so the first field after sorting stands for
            // the whole table.
            String tableNum = value.get(0).getString("llmtabnum");
            List<Map<String,GeneralIEResult.Dict>> list = new ArrayList<>(16);
            if(resultObj != null && resultObj.containsKey(tableKey)) {
                Object dataObj = resultObj.get(tableKey);
                List<Map<String, Object>> datas = new ArrayList<>(16);
                // A non-list value, such as the "[]" string left by replaceNotFoundForTable,
                // yields no rows.
                if(dataObj instanceof List) {
                    datas = (List<Map<String, Object>>) dataObj;
                }
                if(!datas.isEmpty()) {
                    for(Map<String, Object> data : datas) {
                        Map<String, GeneralIEResult.Dict> colMaps = new HashMap<>(10);
                        List<String> existKeys = new ArrayList<>(16);
                        for(Map.Entry<String, Object> dataEntry : data.entrySet()) {
                            String fkey = dataEntry.getKey();
                            Object fvalue = dataEntry.getValue();

                            if(fMap.containsKey(fkey)) {
                                existKeys.add(fkey);
                                DynamicObject fieldObj = fMap.get(fkey);
                                String llmExtractNum = fieldObj.getString("llmextractnum");
                                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                                dict.setText(LLM_RESULT_NOT_FOUND.equals(fvalue) ? "" : fvalue+"");
                                colMaps.put(llmExtractNum,dict);
                            }
                        }

                        Map<String, GeneralIEResult.Dict> missKeyMap = patchMissKey(fMap, existKeys);
                        if(!missKeyMap.isEmpty()) {
                            colMaps.putAll(missKeyMap);

                        }
                        list.add(colMaps);

                    }
                }

            }
            map.put(tableNum,list);
        }
        return map;
    }

    /**
     * Returns an empty-text entry for every plan field of the table that the row did not contain,
     * so every row ends up with all of its columns.
     */
    private Map<String, GeneralIEResult.Dict> patchMissKey(Map<String, DynamicObject> fMap, List<String> existKeys) {
        Map<String,GeneralIEResult.Dict> map = new HashMap<>(10);
        Set<String> keys = fMap.keySet();
        List<String> keyList = new ArrayList<>(keys);
        keyList.removeAll(existKeys);
        if(!keyList.isEmpty()) {
            for(String key : keyList) {
                DynamicObject fieldObj = fMap.get(key);
                String llmExtractNum = fieldObj.getString("llmextractnum");
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                dict.setText("");
                map.put(llmExtractNum, dict);
            }
        }
        return map;
    }

    /**
     * Groups table fields by llmtabname, trimmed and with spaces removed ("表格 1 字段" becomes
     * "表格1字段"), and sorts each group by seq so the first element's llmtabnum is well defined.
     */
    private Map<String, List<DynamicObject>> getTargetTables(List<DynamicObject> llmTableFieldsList) {
        return llmTableFieldsList.stream().collect(Collectors.groupingBy(entry -> entry.getString("llmtabname").trim().replace(" ", ""), Collector.of(
                ArrayList<DynamicObject>::new, List::add, (left, right) -> {left.addAll(right); return left; }, Collector.Characteristics.CONCURRENT))).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, entry ->entry.getValue().stream().sorted(Comparator.comparing(obj ->obj.getInt("seq")))
                        .collect(Collectors.toList())));
    }

    /**
     * Maps each common field's extract number to a one-element list with the reply's text, or to
     * an empty list when the reply lacks the field; not found becomes an empty string. On a second
     * extraction, fields with no value are left out entirely so they cannot overwrite the first
     * extraction during the merge.
     */
    private Map<String, List<GeneralIEResult.Dict>> buildCommonFields(List<DynamicObject> llmCommonFieldsList,JSONObject jsonResult, boolean firstExtract) {

        Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>(10);
        if(llmCommonFieldsList == null || llmCommonFieldsList.isEmpty() || jsonResult == null) {
            return map;
        }
        Map<String,Object> resultMap = (Map<String,Object>) jsonResult.get("非表格字段");
        for(DynamicObject obj : llmCommonFieldsList) {
            String fName = obj.getString("llmextractfield");
            String llmextractnum = obj.getString("llmextractnum");
            List<GeneralIEResult.Dict> dicts = new ArrayList<>(16);
            if(resultMap != null && resultMap.containsKey(fName)) {
                Object value = resultMap.get(fName);
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                dict.setText(LLM_RESULT_NOT_FOUND.equals(value) ? "": value + "");
                dicts.add(dict);
            }
            if(!firstExtract && dicts.isEmpty()) {
                continue;
            }
            map.put(llmextractnum,dicts);
        }
        return map;
    }

    /**
     * A missing cache entry reads as an empty string, so the first chunk of a stream starts from
     * nothing.
     */
    private String getLLMResult(String taskId) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("获取缓存key:{}",cacheKey);
        String result = (String) cache.get(cacheKey);
        logger.info("缓存内容：{}",result);
        return StringUtils.isEmpty(result)?"":result;
    }

    /**
     * Each write stores the whole text so far with a lifetime of 86,400 seconds.
     */
    private void setLLMResult(String taskId, String result) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("存入缓存key:{}",cacheKey);
        //存24小时
        cache.put(cacheKey,result,86400);
    }

    private void removeLLMResult(String taskId) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("清理缓存key:{}",cacheKey);
        cache.remove(cacheKey);
    }

    /**
     * 按任务id查询抽取任务结果
     */
    private CtieResultVO doQueyCtieResult(String taskId) {
        // Looks up the complex extraction task by task id; a missing row gives 40002. Status and
        // progress are always returned. Layout data, turned into document text, and page info are
        // added only when stored and not the text "null".
        QFilter qFilter = new QFilter("taskid", "=",taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag,docwithsiteandpage,tableoutputtype", new QFilter[]{qFilter});
        if(taskObj==null){
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。","OcrServiceImpl_210",APPID)));
        }
        String extractstatus = taskObj.getString("extractstatus");
        String progressinfo = taskObj.getString("progressinfo");
        String layoutdata  = taskObj.getString("layoutdata_tag");
        String pageinfo = taskObj.getString("pageinfo_tag");
        String tableOutputType = taskObj.getString("tableoutputtype");
        String docName = taskObj.getString("docname");
        boolean docWithSiteAndPage = taskObj.getBoolean("docwithsiteandpage");
        String docType = "";
        logger.info("docName:{}",docName);
        if(StringUtils.isNotEmpty(docName)){
            // docType is the text after the last dot, so report.pdf gives pdf and a name with no
            // dot gives the whole name.
            docType = docName.substring(docName.lastIndexOf(".")+1);
            logger.info("docType:{}",docType);
        }
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskId);
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setProgress(progressinfo);
        if(StringUtils.isNotEmpty(layoutdata)&& !"null".equals(layoutdata)){
            setTableInfoWithMarkdownStr(layoutdata,tableOutputType, docType,docWithSiteAndPage,ctieResultVO);
        }
        //如果pageinfo存在
        if(StringUtils.isNotEmpty(pageinfo) && !"null".equals(pageinfo)){
            ctieResultVO.setPageInfo(JSON.parseArray(pageinfo, ComplexPageInfo.class));
        }
        return ctieResultVO;
    }
    /**
     * @param layoutdata 结构化数据
     * @param tableOutputType markdown表格输出类型，多个时取第一个
     * @param docType 文件类型
     * @param docWithSiteAndPage markdown content是否包含表格的位置、页码等信息
     */
    private void setTableInfoWithMarkdownStr(String layoutdata,String tableOutputType,String docType,boolean docWithSiteAndPage,CtieResultVO ctieResultVO){

        if(ctieResultVO==null){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，系统异常","OcrServiceImpl_201",APPID));
        }
        if(StringUtils.isEmpty(layoutdata)){
            logger.info("layoutdata为空。。。");
            return;
        }
        // Only the first of several comma-separated output types is used: "markdown,html" gives
        // markdown.
        String[] split = tableOutputType.split(",");
        if(split.length>0){
            tableOutputType = split[0];
        }
        //layout解析
        List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class);
        // The same parsed layout list is returned as layoutData after CommonUtil has built the
        // document text from it with the chosen output type.
        String markdownContent = CommonUtil.getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS, docType, docWithSiteAndPage, tableOutputType);
        if(StringUtils.isNotEmpty(markdownContent)){
            ctieResultVO.setDocContent(markdownContent);
        }else {
            ctieResultVO.setDocContent("");
        }
        ctieResultVO.setLayoutData(docTotalRecLayoutDataVOS);
    }


    /**
     * Sends {doc_text, terms} as JSON to the red-line comparison endpoint with requestId as trace
     * id and returns the parsed reply without checking it. Empty text or no terms returns 40000
     * without a call.
     */
    private AlgoResultData getResultByAlgoAPI(String docContent, List<RedClauseExtractVO> terms, String requestId) throws Exception {

        if(StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {

            Map<String, Object> map = new HashMap<>(10);
            map.put("doc_text",docContent);
            map.put("terms", terms);

            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            //请求算法模型接口获得结果
            long startReqTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s",endReqTime-startReqTime,resultStr));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        }
        return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    //获取docx文件内容
    private String getWordContent(String tempPath,String suffixStr) throws IOException {
        // Reads a docx temp file into plain text in body order. Each paragraph is followed by a
        // newline. Each table row becomes its cell texts separated by spaces, then a newline, with
        // multi-paragraph cells split by newlines. Each content control contributes its
        // paragraphs. The suffix doc and any suffix other than docx are refused.
        StringBuilder docContent = new StringBuilder();
        try(InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath)){
            if("doc".equalsIgnoreCase(suffixStr)){
                //暂时不支持doc
                logger.info("doc格式文件暂不支持。");
                throw new KDBizException(new ErrorCode("40000",ResManager.loadKDString("暂不支持doc格式文件请求红线条款，请核实后再试。","OcrServiceImpl_100",APPID)));
            } else if("docx".equalsIgnoreCase(suffixStr)){
                try (OPCPackage opcPackage = OPCPackage.open(fileIn);
                     XWPFDocument xwpfDocument = new XWPFDocument(opcPackage)) {
                    //获取文档中所有的表格
                    List<XWPFTable> tables = xwpfDocument.getTables();

                    List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
                    // getParagraphs and getTables each list one kind of element in body order, so
                    // two counters walking getBodyElements pick the matching paragraph or table
                    // for each element.
                    for (int i = 0,pIndex=0, tableIndex = 0; i < xwpfDocument.getBodyElements().size(); i++) {
                        IBodyElement iBodyElement = xwpfDocument.getBodyElements().get(i);
                        if(iBodyElement.getElementType()== BodyElementType.PARAGRAPH){
                            XWPFParagraph paragraph = paragraphs.get(pIndex);
                            String text = getTextByParagraph(paragraph);
                            if(StringUtils.isNotEmpty(text)){
                                docContent.append(text);
                            }
                            // A newline is added even after an empty paragraph, so blank lines
                            // keep their place in the text.
                            docContent.append('\n');
                            pIndex++;
                        }else if(iBodyElement.getElementType()== BodyElementType.TABLE){
                            XWPFTable xwpfTable = tables.get(tableIndex);
                            // 获取表格的所有行
                            List<XWPFTableRow> rows = xwpfTable.getRows();
                            tableIndex++;
                            // 遍历每一行
                            for (int j = 0; j < rows.size(); j++) {
                                XWPFTableRow row = rows.get(j);
                                // 获取行中的所有单元格
                                List<XWPFTableCell> tableCells = row.getTableCells();
                                // 遍历每个单元格
                                for (int k = 0; k < tableCells.size(); k++) {
                                    List<XWPFParagraph> tableParagraphs = tableCells.get(k).getParagraphs();
                                    if(tableParagraphs!=null && !tableParagraphs.isEmpty()){
                                        for(int p=0;p<tableParagraphs.size();p++){
                                            String textByParagraph = getTextByParagraph(tableParagraphs.get(p));
                                            if(StringUtils.isNotEmpty(textByParagraph)){
                                                docContent.append(textByParagraph);
                                            }
                                            //单元格中有多个段落则换行
                                            if(tableParagraphs.size()>1 && p != (tableParagraphs.size() - 1)) {
                                                docContent.append('\n');
                                            }
                                        }
                                    }
                                    // 不是最后一个单元格，添加空格分隔不同单元格的文本
                                    if (k != tableCells.size() - 1) {
                                        docContent.append(' ');
                                    }
                                }
                                // 一行的单元格都遍历完后，换行到下一行
                                docContent.append('\n');
                            }
                        }else if(iBodyElement.getElementType()==BodyElementType.CONTENTCONTROL){
                            if (iBodyElement instanceof XWPFSDT) {
                                String lockText = getLockedText((XWPFSDT)iBodyElement);
                                if(StringUtils.isNotEmpty(lockText)){
                                    docContent.append(lockText);
                                    docContent.append('\n');
                                }
                            }

                        }
                    }
                }catch (InvalidFormatException e) {
                    logger.error("打开docx文档异常，请联系管理员处理", e);
                    // A package that cannot be opened as OOXML is rethrown as IOException, which
                    // getContractRedClauseAlter reports as 40000.
                    throw new IOException(e.toString(),e);
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("不支持的文件格式，请核实后再试。","OcrServiceImpl_030",APPID));
            }
        }
        return docContent.toString();
    }


    private String  getLockedText(XWPFSDT xwpfsdt){
        // Reads the paragraphs inside a block-level content control through the private
        // bodyElements field of XWPFSDTContent, by reflection with access forced; only
        // XWPFParagraph elements count. Returns null when no paragraph text results or the field
        // cannot be read.
        ISDTContent content = xwpfsdt.getContent();
        if(content instanceof XWPFSDTContent){
            XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
            // 通过反射读取内容控件中的段落
            Field bodyElementsField = FieldUtils.getField(xwpfsdtContent.getClass(), "bodyElements", true);
            try {
                Object bodyElements = bodyElementsField.get(xwpfsdtContent);
                if(bodyElements instanceof List){
                    List<?> elements = (List<?>) bodyElements;
                    StringJoiner text = new StringJoiner("\n");
                    for(Object obj : elements){
                        if(obj instanceof XWPFParagraph){
                            XWPFParagraph paragraph = (XWPFParagraph) obj;
                            // Every paragraph of the content control is kept, one a line.
                            text.add(getTextByParagraph(paragraph));
                        }
                    }
                    if(text.length() > 0){
                        return text.toString();
                    }
                }
            } catch (IllegalAccessException e) {
                logger.error("反射获取word结构失败。",e);
            }
        }
        return null;
    }

    //获取段落内容
    private String getTextByParagraph(XWPFParagraph paragraph){
        // Joins the text of the paragraph's runs, inline content controls included; a run whose
        // text is the word "null" is skipped.
        List<IRunElement> runs = paragraph.getIRuns();
        StringBuilder sb = new StringBuilder();
        for(IRunElement run : runs){
            String text = "";
            if(run instanceof XWPFRun){
                // text() reads the whole run, tabs and breaks included.
                text = ((XWPFRun)run).text();
            }else if(run instanceof XWPFSDT){
                ISDTContent content = ((XWPFSDT)run).getContent();
                text = content.getText();
            }
            if(StringUtils.isNotEmpty(text) && !"null".equals(text)){
                sb.append(text);
            }
        }
        return sb.toString();
    }

    private void validParamForRedClause(String url, String terms) {
        // An empty URL and a URL not found in attachment storage give the same file-not-found
        // message; empty terms is a parameter error.
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", APPID));
        }
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", APPID));
        }
        if (StringUtils.isEmpty(terms)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
    }

    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        // A null bizParam means no extra form fields are sent.
        return ocrImage(businessObject, templateNumber, imageData, invokeType, null);
    }

    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType, Map<String, String> bizParam) {

        // Steps: permission check, parameter check, stripping of the data URI prefix, temp file,
        // type check, request form chosen by template, page count, license check for that many
        // pages, algorithm call and report of the outcome. The temp file is removed in every case.
        // Table template results return without a cvp_api_invoke_info record; the others are
        // logged by setApiInfo.
        String traceId = UUID.randomUUID().toString();
        boolean hasRight = LicenseUtils.validApiPermission();
        // 校验是否有接口权限。
        if (!hasRight) {//api 权限
            logger.error("用户没有权限，请检查权限配置。");
            AlgoResultData resultData = new AlgoResultData(traceId, 40012, ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrServiceImpl_101", APPID));
            return SerializationUtils.toJsonString(resultData);
        }
        long beginServiceMillis = System.currentTimeMillis();
        // Invoke type C always uses cvp_template as business object and skips its metadata check.
        if ("C".equals(invokeType)) {
            businessObject = "cvp_template";
        }
        // 校验参数信息。
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        if (null != resultData) {
            logger.info(traceId + " traceId-调用云平台算法识别结束 ");
            logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillis));
            return SerializationUtils.toJsonString(resultData);
        }

        logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0, Math.min(35, imageData.length()))));
        String tempFileId = kd.bos.util.StringUtils.getEmpty();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
        int pageNum = 0;
        long start = System.currentTimeMillis();
        // Only png, jpeg and pdf data URI prefixes are stripped. Any other text containing
        // ;base64, is refused with 40002, and text without a prefix is taken as plain base64.
        try {
            // 1) 字符串处理、校验预处理
            if (imageData.startsWith("data:image/png;base64,")) {
                imageData = imageData.replaceAll("data:image/png;base64,", "");
            } else if (imageData.startsWith("data:image/jpeg;base64,")) {
                imageData = imageData.replaceAll("data:image/jpeg;base64,", "");
            } else if (imageData.startsWith("data:application/pdf;base64,")) {
                imageData = imageData.replaceAll("data:application/pdf;base64,", "");
            } else if (imageData.contains(";base64,")) {
                // 只支持pdf与图片
                String notSuitStr = ResManager.loadKDString("传递的文件类型不支持," +
                        "请检查传递的文件类型是否正确。", "OcrServiceImpl_003", APPID);
                return SerializationUtils.toJsonString(new AlgoResultData(traceId, 40002, notSuitStr, null));
            }
            // The temp file id is shared by the type check, page counting and the request; finally
            // removes the file.
            tempFileId = saveTempfile(imageData);

            // 若base64转换后的文件为pdf或者图片格式才继续执行，若存在其他格式由校验工具类校验后返回错误提示结果至resultData
            try {
                CommonUtil.validFileType(tempFileId, SUPPORTFILETYPES);
            } catch (KDBizException e) {
                logger.error("校验异常处理：", e);
                String message = e.getMessage();
                message = StringUtils.isEmpty(message) ? "文件校验异常，请联系管理员处理。" : message;
                resultData = new AlgoResultData(traceId, 40002, message, null);
                return SerializationUtils.toJsonString(resultData);
            }
            logger.info(String.format("调用API-distinguishOcrImage: traceId: %s ", traceId));
            // 配置请求参数。
            // 1. paramKey:请求模板key值字段，默认imageData。
            // 2. handleTypeEnum:处理方式，默认 TYPE_PDF_FIRSTPAGE。
            // 3. requestType:请求方式，1表示json格式提交，表单提交,2表示文件流格式提交，默认2。
            OcrHandleTypeEnum handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
            String paramKey = "imageData";
            int requestType = 2;
            // Preset templates choose the form field name (paramKey), which setEntity maps to a
            // body layout, plus the PDF handling, and keep requestType 2. Any other template
            // number is a custom template. It must exist and be published, and it is sent with
            // requestType 1 and key imageBase64.
            switch (templateNumber) {
                case "OPM-IDCardFront"://身份证
                    paramKey = "BACK";
                    break;
                case "OPM-IdCardBack": // 身份证反面
                    paramKey = "FRONT";
                    break;
                case "OPM-BankCard"://银行卡
                    paramKey = "bank";
                    break;
                case "OPM-Invoice"://新发票
                    paramKey = "file";
                    break;
                case "OPM-CertificateOfDegree" ://学位证气证书
                case "OPM-Diploma" ://毕业证气证书
                case "OPM-CertificateOfResignation": //离职证明
                case "OPM-DrivingLicenseFront"://驾驶证
                case "OPM-Passport": // 护照
                case "OPM-PaymentRecord": // 缴款记录
                    paramKey = "imageData";
                    requestType = 2;
                    break;
                case "OPM-StatesmentRec":  // 兼容客开
                case "OPM-GeneralTable": // 表格
                    handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                    break;
                case "OPM-GeneralTablePreset": // 表格识别预设模板
                    handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ALLPAGES;
                    break;
                case "OPM-BankReceipt"://银行回单
                    paramKey = "bankTicket";
                    handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                    break;
                case "OPM-GeneralSpotting"://通用文字
                    paramKey = "ocrGeneral";
                    break;
                default:
                    // 自定义模板
                    sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
                    // A custom template that is missing or unpublished leaves a 40003 result here,
                    // and the business step below is then skipped.
                    resultData = valiadCustomTemplate(templateNumber, traceId);
                    requestType = 1;
                    paramKey = "imageBase64";
                    break;
            }
            // 2) 业务处理
            if (null == resultData) {
                // calculatePgNumAndType may change the handling: a PDF read in full that has one
                // page becomes first-page handling, and any non-PDF becomes image handling.
                // Example: a 12-page PDF for the table preset keeps all-pages handling and checks
                // 12 license units, while a PNG checks 1.
                Map<String, Object> map = calculatePgNumAndType(tempFileId,handleTypeEnum);
                if (!map.isEmpty()) {
                    pageNum = (int) map.get("pageNum");
                    handleTypeEnum = (OcrHandleTypeEnum) map.get("handleType");
                    if (pageNum < 1) {
                        throw new KDBizException(new ErrorCode("40000", ERROR_TIPS));
                    }
                }
                if (pageNum < 1) {
                    throw new KDBizException(new ErrorCode("40000",
                            ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。", "OcrServiceImpl_02", APPID)));
                }
                boolean licenseCheckFlag = LicenseUtils.checkLicense(pageNum, templateNumber, traceId);
                // 若校验错误，抛出错误码相关的异常信息，不进行算法识别。
                if (!licenseCheckFlag) {
                    throw new KDBizException(new ErrorCode("40004",
                            ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03", APPID)));
                }
                // The use is reported as successful only when the result has errorCode 0; a
                // non-zero result is still returned to the caller as is.
                resultData = requestAlgoForResult(bizParam, imageData, tempFileId, paramKey, templateNumber, traceId, requestType, handleTypeEnum);
                // 消耗许可
                LicenseUtils.ensureCallNumToAlgo(null != resultData && resultData.getErrorCode() == 0,traceId, sourceTypeEnum);
            }
        } catch (KDBizException be) {
            String message = be.getMessage();
            ErrorCode errorCode = be.getErrorCode();
            // Business errors keep their own numeric code when they have one, else 40000; both
            // catches report a failed use under the same trace id.
            resultData = new AlgoResultData(traceId, null != errorCode && !StringUtils.isEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode()) : 40000, message, null);
            // 消耗许可，未成功调用算法
            LicenseUtils.ensureCallNumToAlgo(false,traceId, sourceTypeEnum);
            logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, be);
        } catch (Exception e) {

            String message = ResManager.loadKDString(String.format("模版：%s 识别异常，%s ，", templateNumber, e.getMessage()), "OcrServiceImp_04", APPID);
            resultData = new AlgoResultData(traceId, 40000, message, null);
            // 消耗许可，未成功调用算法
            LicenseUtils.ensureCallNumToAlgo(false,traceId, sourceTypeEnum);
            logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, e);
        } finally {
            // Only the base64 temp file is removed here; the split PDF pieces are removed in
            // handleAllPdf.
            LocalTempFileCache.remove(tempFileId);
        }

        // Table templates return before setApiInfo, so those calls are not written to
        // cvp_api_invoke_info; the early returns for bad input skip it as well.
        long end = System.currentTimeMillis();
        // 表格类模板直接返回结果
        if ("OPM-GeneralTable".equals(templateNumber) || "OPM-StatesmentRec".equals(templateNumber)) {
            return SerializationUtils.toJsonString(resultData);
        }

        if (null != resultData) {
            setApiInfo(businessObject, templateNumber, resultData, invokeType, end - start);
        } else {
            logger.error("调用返回的对象为空。。。key:resultData");
        }
        logger.info(traceId + " traceId-调用云平台算法识别结束 ");
        logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillis));
        return SerializationUtils.toJsonString(resultData);
    }


    /**
     * 计算pdf页数以及处理方式。
     */
    private Map<String,Object> calculatePgNumAndType(String tempFileId,OcrHandleTypeEnum handleTypeEnum) throws IOException {
        // pageNum stays 1 unless a PDF is read in full, so a PDF with first-page or original
        // handling counts as one page whatever its length. A full read over PDF_PAGENUM_MAX pages
        // (100 by default) is refused with 40002.
        int pageNum = 1;
        Map<String, Object> map = new HashMap<>(10);
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            // 结果为空表示是pdf文件。
            if (StringUtils.isEmpty(result)) {
                // 是否pdf识别全部页
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    // The same stream that validFileType read is passed on. getPdfPage counts
                    // again from a fresh temp file stream when this count is below 1.
                    pageNum = getPdfPage(tempFileId,inputStream);
                    if (pageNum < 1) {
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode("40000", ERROR_TIPS));
                    }
                    if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件页数超过系统默认的最大值", "OcrServiceImpl_2", APPID) + PDF_PAGENUM_MAX + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", APPID)));
                    }
                    if (pageNum == 1) {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                }
            } else {
                handleTypeEnum = OcrHandleTypeEnum.TYPE_IMG;
            }
        }
        map.put("pageNum",pageNum);
        map.put("handleType",handleTypeEnum);
        return map;
    }

    /**
     * 保存base64编码内容到临时文件。
     *
     * @param imageData base64内容。
     * @return 返回文件localTempId。
     */
    private String saveTempfile(String imageData) throws IOException {
        // The base64 text is decoded into a stream and copied to a local temp file; every later
        // step reopens the content through the returned id.
        try (InputStream inputStream = OcrControlUtils.getByteArrayInputStreamByBase64(imageData)) {
            // 生成临时文件。
            return LocalTempFileCache.saveToLocalTempPath(inputStream);
        }
    }

    /**
     * 获取pdf页码数。
     */
    private int getPdfPage(String tempfileId, InputStream inputStream) throws IOException {
        int total = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);

        // 页码获取失败时，重新读取临时文件修正页码数
        if (total < 1) {
            try (InputStream localTempinputStream = LocalTempFileCache.getInputStream(tempfileId)) {
                total = CommonUtil.validOrGetPdfNum(localTempinputStream);
            }
            logger.info("记录修正之后的pdf文件页码数：" + total);
        }
        return total;
    }

    /**
     * 根据不同的处理类型，分别进行请求数据的处理，并返回http请求数据。
     *
     * @param imageData   文件内容。
     * @param tempFileId  文件localTempId。
     * @param paramKey    请求key参数。
     * @param templateNumber 模板编码。
     * @param traceId        请求traceId。
     * @param requestType    请求类型。
     * @param typeEnum       处理类型。
     */
    private AlgoResultData requestAlgoForResult(Map<String, String> bizParam,String imageData, String tempFileId, String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum typeEnum) throws Exception {
        // Prepares imageData by handling type. An image is recompressed, the first PDF page is
        // rendered to an image and compressed, and an original PDF is sent unchanged as base64.
        // All-pages PDFs take the split path and return from there. setEntity then builds the body
        // and CommonUtil sends it.
        logger.info(String.format("ocrHandleType:%s", typeEnum.getType()));
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            switch (typeEnum) {
                case TYPE_IMG:
                    imageData = zipImageForBase64(inputStream, true);
                    break;
                case TYPE_PDF_ALLPAGES:
                    return handleAllPdf(inputStream, paramKey, templateNumber, requestType, traceId);
                case TYPE_PDF_FIRSTPAGE:
                    pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(inputStream);
                    List<InputStream> picsList = OcrControlUtils.getImageInputStreamsByPdfInputStream(pdfFirstInputStream);
                    if (!picsList.isEmpty()) {
                        imageInputStream = picsList.get(0);
                        imageData = zipImageForBase64(imageInputStream, false);
                    } else {
                        // A PDF whose first page yields no image is reported as a missing file.
                        throw new KDBizException("文件不存在，请核实无误后重试。");
                    }
                    break;
                // 算法参数传递pdf流，处理方式按照原流逻辑即可
                case TYPE_PDF_ORIGIN:
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                default:
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知错误，请联系管理员处理。", "OcrServiceImpl_05", APPID)));
            }
        } finally {
            // Streams opened for the first-page path are closed here; the temp file stream closes
            // with the try.
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
        return httpAlgo(paramKey, imageData, bizParam, templateNumber, traceId, requestType);
    }

    /**
     * PDF文件分页拆分,并进行识别。
     */
    private AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType, String traceId) throws Exception {
        // Splits the PDF into pieces of PDF_SPLIT_SIZE pages, saved as temp files whose ids derive
        // from template number plus traceId. The pieces run through batchHandlerPdf and are always
        // deleted. Example: 23 pages with size 10 give three pieces of 10, 10 and 3 pages.
        List<String> pdfLocalIds = new ArrayList<>(16);
        try {
            String tempfileId = templateNumber.concat(traceId);
            // pdf文件分页拆分返回拆分后的tempfileIds
            pdfLocalIds = OcrControlUtils.splitPdfNew(inputStream, tempfileId, PDF_SPLIT_SIZE);
            return batchHandlerPdf(pdfLocalIds, paramKey, templateNumber, requestType, traceId);
        } finally {
            // 删除拆分后的临时文件。
            batchRemoveLocalFile(pdfLocalIds);
        }
    }

    /**
     * 批量包装http请求参数。
     */
    private List<HttpEntity> batchWrapRequestParam(List<String> imageDatas, String paramKey, String templateNumber) {
        // One entity per page image, each built with no bizParam, so extra business fields never
        // reach split requests.
        List<HttpEntity> list = new ArrayList<>(imageDatas.size());
        for (String imageData : imageDatas) {
            list.add(setEntity(paramKey, imageData, templateNumber, null));
        }
        return list;
    }

    /**
     * 批量删除本地临时文件。
     */
    private void batchRemoveLocalFile(List<String> localDirs) {
        if (null != localDirs && !localDirs.isEmpty()) {
            LocalTempFileCache.batchRemove(localDirs);
        }
    }

	/**
	 * 批量处理pdf图片识别接口
	 * 
	 * @param pdfLocalIds    pdf分片的本地缓存标识集合
	 * @param paramKey       参数key
	 * @param templateNumber 模版编号
	 * @param requestType    请求接口类型
	 * @param traceId        主任务traceId
	 * @return AlgoResultData
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber,
			int requestType, String traceId) throws InterruptedException, ExecutionException {
		// Submits one RequestAlgoSync per piece, with its index as splitNum, a fresh related trace
		// id and the shared latch. Results are collected in piece order. result.get() waits for
		// each piece before the next is submitted, so every latch count is already down by the
		// await. A piece that fails inside RequestAlgoSync returns null, and constructResult turns
		// that into a 40000 error.
		if (pdfLocalIds == null || pdfLocalIds.isEmpty()) {
			logger.error("获取转换和压缩后的图片集合为空。");
			return errorResult(traceId);
		}
		int size = pdfLocalIds.size();
		List<AlgoResultData> resultDataList = new ArrayList<>(size);
		CountDownLatch cdl = new CountDownLatch(size);
		Map<String, Object> map = null;
		for (int i = 0; i < pdfLocalIds.size(); i++) {
			map = new HashMap<>(10);
			// 按分片顺序提交分任务，结果顺序与分片顺序一致
			String relateTraceId = UUID.randomUUID().toString().replace("-", "");
			map.put("splitNum", i);
			map.put("localId", pdfLocalIds.get(i));
			map.put("paramKey", paramKey);
			map.put("templateNumber", templateNumber);
			map.put("requestType", requestType);
			map.put("traceId", traceId);
			map.put("countDownLatch", cdl);
			map.put("relateTraceId", relateTraceId);
			logger.info("主任务traceId:{},分任务traceId:{}", traceId, relateTraceId);
			ThreadPool threadPool = ThreadUtils.get();
			Future<AlgoResultData> result = threadPool.submit(new RequestAlgoSync(map));
			resultDataList.add(result.get());
		}

		try {
			cdl.await();// 等待所有请求结果完成
		} catch (InterruptedException e) {
			logger.error("等待请求结果失败", e);
			return errorResult(traceId);
		}

		return constructResult(resultDataList, traceId);

	}

	/**
	 * Generic 40000 reply with the main trace id, used when pieces are missing, empty or waiting
	 * is interrupted.
	 */
	private AlgoResultData errorResult(String traceId) {
		AlgoResultData resultData = new AlgoResultData();
		resultData.setRequestId(traceId);
		resultData.setErrorCode(40000);
		resultData.setDescription("系统异常，请稍后再试。");
		resultData.setData(null);
		return resultData;
	}

	private AlgoResultData constructResult(List<AlgoResultData> resultDataList, String traceId) {
		// Concatenates the per-page arrays of all pieces into one array. The first error stops the
		// merge and is returned with the main trace id, and a null piece gives errorResult. Each
		// next piece is appended when its first page number is above the last one gathered, and
		// placed in front otherwise. Example: pieces with pages 0–9 and 10–19 are appended in
		// order, giving 20 entries.
		JSONArray arr = new JSONArray();
		if (resultDataList == null || resultDataList.isEmpty()) {
			return errorResult(traceId);
		}
		for (AlgoResultData resultData : resultDataList) {
			if (resultData == null) {
				return errorResult(traceId);
			}
			if (resultData.getErrorCode() != 0) {
				resultData.setRequestId(traceId);
				return resultData;
			}
			JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));
			if (arr.isEmpty()) {
				arr.addAll(objectArr);
				continue;
			}
			OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() - 1)), OcrGTPresetVO.class);
			int lastPageNumber = gtPresetVO.getPageNumber();
			OcrGTPresetVO dataPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
			int dataPageNumber = dataPresetVO.getPageNumber();
			if (lastPageNumber < dataPageNumber) {
				arr.addAll(objectArr);
				continue;
			}

			JSONArray objects = new JSONArray();
			objects.addAll(objectArr);
			objects.addAll(arr);
			arr = objects;
		}
		AlgoResultData resultData = new AlgoResultData();
		resultData.setRequestId(traceId);
		resultData.setDescription("请求成功");
		resultData.setErrorCode(0);
		resultData.setData(arr);

		return resultData;
	}

	/**
	 * 校验参数
	 * 
	 * @param invokeType     接口调用类型
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编号
	 * @param imageData      经过base64编码的图片字符串
	 * @return
	 */
	private AlgoResultData validParams(String invokeType, String businessObject, String templateNumber,
			String imageData) {
		// The trace id here comes from the request context, not from the UUID generated in
		// ocrImage.
		String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
		if (StringUtils.isNotEmpty(message)) {
			return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
		}
		return null;// 返回空为没有错误
	}

	/**
	 * 获取校验参数提示信息
	 * 
	 * @param invokeType     接口调用类型
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编号
	 * @param imageData      imageData
	 * @return
	 */
	private String getValidMessage(String invokeType, String businessObject, String templateNumber, String imageData) {

		// Checks in order and returns the first problem. First the business object, only when
		// invokeType is not C: it must be non-empty and known to the metadata service. Then
		// templateNumber, then imageData. Null means everything passes.
		if (!"C".equals(invokeType)) {
			if (StringUtils.isEmpty(businessObject)) {
				return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07",
						APPID);
			} else {
				MainEntityType entityType = null;
				try {
					entityType = MetadataServiceHelper.getDataEntityType(businessObject);
				} catch (Exception e) {
					return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08",
							APPID);
				}
				if (entityType == null) {
					return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08",
							APPID);
				}
			}
		}
		if (StringUtils.isEmpty(templateNumber)) {
			return ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrServiceImp_09", APPID);
		}
		if (StringUtils.isEmpty(imageData)) {
			return ResManager.loadKDString("参数:imageData 图片Base64 为空 ", "OcrServiceImp_10", APPID);
		}
		return null;
	}

	/**
	 * 调用识别接口
	 * 
	 * @param paramKey       参数key
	 * @param imageData      已进行base64编码的图片字符串
	 * @param bizParam       额外业务参数
	 * @param templateNumber 模板编号
	 * @param traceId        调用的traceID
	 * @param requestType    请求接口类型
	 * @return AlgoResultData
	 */
	private AlgoResultData httpAlgo(String paramKey, String imageData, Map<String, String> bizParam,
			String templateNumber, String traceId, int requestType) throws Exception {
		HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, bizParam);

		return CommonUtil.requestAlgo(templateNumber, traceId, httpEntity, requestType);
	}

	private HttpEntity setEntity(String paramKey, String imageData, String templateNumber,
			Map<String, String> bizParam) {
		// Body layout by paramKey. imageData and imageBase64 use CommonUtil's builders, and
		// imageBase64 also gets the template number. ocrGeneral is sent under imageBase64. file
		// decodes the base64 and sends the bytes as a stream. bank and the card sides send
		// URL-encoded forms with imageData, plus cardSide for the card sides. bankTicket sends the
		// bizParam fields, then imageBase64. Any other key returns null.
		HttpEntity httpEntity = null;
		List<NameValuePair> list = new ArrayList<>(3);
		if ("imageData".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, paramKey);
		} else if ("ocrGeneral".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, "imageBase64");
		} else if ("file".equals(paramKey)) { // 以输入流方式传图片
			InputStream in = null;
			try {
				in = OcrControlUtils.getByteArrayInputStreamByBase64(imageData);
				httpEntity = CommonUtil.getHttpEntity(in, paramKey);
			} finally {
				// 关闭inputstream流
				StreamHandleUtils.closeResource(in);
			}
		} else if ("imageBase64".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, paramKey, templateNumber);
		} else if ("bank".equals(paramKey)) { // 表单入参
			list.add(new BasicNameValuePair("imageData", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		} else if ("BACK".equals(paramKey) || "FRONT".equals(paramKey)) { // 证件识别，paramKey为证件面
			list.add(new BasicNameValuePair("cardSide", paramKey));
			list.add(new BasicNameValuePair("imageData", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		} else if ("bankTicket".equals(paramKey)) { // 表单入参，可带额外业务参数
			if (bizParam != null && !bizParam.isEmpty()) {
				List<NameValuePair> bizList = CommonUtil.addBizParam(bizParam);
				if (!bizList.isEmpty()) {
					list.addAll(bizList);
				}
				logger.info("list额外入参：{}", JSON.toJSONString(list));
			}
			list.add(new BasicNameValuePair("imageBase64", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		}
		return httpEntity;
	}

	/**
	 * 校验自定义模板状态
	 * 
	 * @param templateNumber
	 * @param traceId
	 */
	public AlgoResultData valiadCustomTemplate(String templateNumber, String traceId) {
		// Null means the custom template exists and has an algorithm id; otherwise a 40003 result
		// says it is missing or not published. The template is read by number through
		// OcrControlUtils' object cache.
		DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
		if (template != null) {
			String ocrId = template.getString("algoid");
			if (StringUtils.isEmpty(ocrId)) {
				String messageTips = ResManager.loadKDString(templateNumber + " 自定义模板未发布,请先发布。", "OcrServiceImp_11",
						APPID);
				return new AlgoResultData(traceId, 40003, messageTips, null);
			}
		} else {
			String messageTips = ResManager.loadKDString(templateNumber + " 自定义模板不存在。", "OcrServiceImp_12",
					APPID);
			return new AlgoResultData(traceId, 40003, messageTips, null);
		}
		return null;
	}

	/**
	 * 记录api调用信息
	 * 
	 * @param businessObject
	 * @param templateNumber
	 * @param resultData
	 * @param invokeType
	 * @param callTime
	 */
	public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType,
			long callTime) {
		logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
		// Writes one cvp_api_invoke_info row per call. It holds the error code, elapsed time, the
		// context's trace id, the template id and name (0 and empty when the template is not
		// found), the business object id and display name, the user and the invoke type. The
		// business object must resolve in metadata, which getValidMessage checked except for type
		// C, where it is cvp_template.
		RequestContext rc = RequestContext.get();
		DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
		DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
		String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
		apiInfo.set("createdate", new Date());
		apiInfo.set("calltime", callTime);
		apiInfo.set("errorcode", resultData.getErrorCode());
		apiInfo.set("traceid", rc.getTraceId());
		apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
		apiInfo.set("templatename", template != null ? template.getString("name") : "");
		apiInfo.set("callobjectid", businessObject);
		apiInfo.set("callobjectname", businessName);
		apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
		apiInfo.set("username", rc.getUserName());
		apiInfo.set("status", invokeType);

		SaveServiceHelper.save(new DynamicObject[] {apiInfo});
	}

	/**
	 * Callable for one PDF piece. It reads its parameters from the map, renders each page of its
	 * temp file to a compressed base64 image and sends the pages one by one. Any exception yields
	 * null. The latch is counted down in finally, so a failing piece never leaves the waiting
	 * thread blocked.
	 */
	private class RequestAlgoSync implements Callable<AlgoResultData> {
		private Map<String, Object> map;

		RequestAlgoSync(Map<String, Object> param) {
			map = param;
		}

		@Override
		public AlgoResultData call() throws Exception {
			AlgoResultData resultData = null;
			// The map holds mixed types, so each value is read back through its string form and
			// parsed where a number is needed.
			int splitNum = Integer.parseInt(String.valueOf(map.get("splitNum")));
			String localId = String.valueOf(map.get("localId"));
			String paramKey = String.valueOf(map.get("paramKey"));
			String templateNumber = String.valueOf(map.get("templateNumber"));
			int requestType = Integer.parseInt(String.valueOf(map.get("requestType")));
			String traceId = String.valueOf(map.get("traceId"));
			String relateTraceId = String.valueOf(map.get("relateTraceId"));
			CountDownLatch cdl = (CountDownLatch) map.get("countDownLatch");
			logger.info("任务开始...分任务traceid:{},主任务traceid:{}", relateTraceId, traceId);
			// 压缩的base64串
			List<String> list = new ArrayList<>();
			try (InputStream inputStream = LocalTempFileCache.getInputStream(localId)) {
				// 将每一页的流转成base64
				List<InputStream> imageInputStreamList = OcrControlUtils.getImageInputStreamsByPdfInputStream(inputStream);
				if (imageInputStreamList != null && !imageInputStreamList.isEmpty()) {
					for (InputStream imageInputStream : imageInputStreamList) {
						list.add(zipImageForBase64(imageInputStream, false));
					}
				}
				resultData = batchRequestAlgo(splitNum, batchWrapRequestParam(list, paramKey, templateNumber),
						templateNumber, requestType, relateTraceId);
			} catch (Exception e) {
				logger.error("转换、压缩pdf出错", e);
			} finally {
				cdl.countDown();
			}
			return resultData;
		}

		/**
		 * Sends the page requests of one piece in order and keeps only the first object of each
		 * reply, giving it a page number. The first page gets splitNum × PDF_SPLIT_SIZE and each
		 * later page the previous number plus 1, so numbering starts at 0. Example: with size 10,
		 * piece 2 numbers its pages 20, 21 and 22. The first failed page ends the piece with that
		 * page's code and description, and a piece with no pages succeeds with empty data.
		 */
		private AlgoResultData batchRequestAlgo(int splitNum, List<HttpEntity> list, String templateNumber,
				int requestType, String traceId) throws Exception {
			AlgoResultData resultData = new AlgoResultData();
			resultData.setErrorCode(0);
			resultData.setRequestId(traceId);
			if (list == null || list.isEmpty()) {
				resultData.setData("");
				resultData.setDescription("请求成功");
				return resultData;
			}
			HttpEntity httpEntity = null;
			for (int i = 0; i < list.size(); i++) {
				httpEntity = list.get(i);
				AlgoResultData result = CommonUtil.requestAlgo(templateNumber, traceId, httpEntity, requestType);
				if (result == null || result.getErrorCode() != 0) {
					wrapErrorRequest(resultData, result);
					return resultData;
				}
				JSONArray objectArr = JSON.parseArray(String.valueOf(result.getData()));
				OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
				// The data starts out null, so its string "null" parses to null and marks the
				// first page; after that the gathered array is parsed back from its string form.
				JSONArray totalArr = JSON.parseArray(String.valueOf(resultData.getData()));
				if (totalArr == null) {
					totalArr = new JSONArray();
					gtPresetVO.setPageNumber(splitNum * PDF_SPLIT_SIZE);// 起始页码按分片序号计算
				} else {
					OcrGTPresetVO oldGTPPresetVO = JSON.parseObject(String.valueOf(totalArr.get(totalArr.size() - 1)),
							OcrGTPresetVO.class);
					int pageNumber = oldGTPPresetVO.getPageNumber();
					gtPresetVO.setPageNumber(pageNumber + 1);
				}
				totalArr.add(gtPresetVO);
				resultData.setData(totalArr);
			}
			return resultData;
		}

		/**
		 * Copies the failed page's code and description; a null reply becomes 40000 with a generic
		 * text, and the data is cleared.
		 */
		private void wrapErrorRequest(AlgoResultData resultData, AlgoResultData result) {
			resultData.setErrorCode(result != null ? result.getErrorCode() : 40000);
			resultData.setData("");
			resultData.setDescription(result != null ? result.getDescription() : "请求失败，请稍后再试。");
		}

	}

	/**
	 * 压缩图片并转换为base64
	 * 
	 * @param inputStream 图片输入流
	 * @return 转换后的base字符串
	 * @throws IOException
	 */
	private String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
		// Compresses the image through OcrControlUtils and returns it as base64. validExcept is
		// passed through unchanged, and only the compressed stream is closed here.
		try (InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
			return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
		}
	}
}
