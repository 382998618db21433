package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * @Description 服务实现类
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * 校验自定义入参表单字段数据
     * @param ffields 自定义入参信息
     */
    private String validEntryParam(Object ffields) {
        StringBuilder sb = new StringBuilder();
        // ffields must render as a JSON array of objects. A row without fextractfield stops the
        // whole check with an exception, while length and type problems are collected for all
        // rows.
        List<Map> lists = JSON.parseArray(ffields.toString(), Map.class);
        for (int i = 0; i < lists.size(); i++) {
            Map<String, Object> map = lists.get(i);
            Object fextractfield = map.get("fextractfield");
            Object ffieldtype = map.get("ffieldtype");
            Object fexdescription = map.get("fexdescription");
            Object foutput = map.get("foutput");
            Object ftablename = map.get("ftablename");
            if (fextractfield == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("字段名不能为空，请核实后再试。", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0])));
            }
            // 校验字段长度
            String extractFResult = validParamLength(fextractfield.toString(), "fextractfield", 30, i);
            if (StringUtils.isNotEmpty(extractFResult)) {
                sb.append(extractFResult).append("\n");
            }

            // A non-empty field type must be an id present in cvp_field_types. A missing id adds a
            // message, and other rows are still checked.
            if (ffieldtype != null && StringUtils.isNotEmpty(ffieldtype.toString())) {
                // 校验类型ID是否存在
                String ffieldResult = validParamLength(ffieldtype.toString(), "ffieldtype", 20, i);
                if (StringUtils.isNotEmpty(ffieldResult)) {
                    sb.append(ffieldResult).append("\n");
                }
                QFilter qFilter = new QFilter("id", "=", ffieldtype);
                DynamicObject ftypeObj = BusinessDataServiceHelper.loadSingle("cvp_field_types", "id", new QFilter[]{qFilter});
                if (ftypeObj == null) {
                    // The row number here is 1-based, and the type id is printed as a long.
                    sb.append(ResManager.loadKDString(String.format("第%d行字段类型%d不存在\n", i + 1, Long.parseLong(ffieldtype.toString())), "OcrServiceImpl_212", "ai-cvp-msevice", new Object[0]));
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
        // An empty string means every row passed. Otherwise it holds one message per line for each
        // problem found.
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
        // Returns null when the value is empty or within the limit. Length counts Java chars, so a
        // 31-char name fails the 30 limit for fextractfield.
        if (StringUtils.isNotEmpty(param) && ((param.length() > len))) {
            String alertMsg;
            // A negative i is used for values that do not belong to a row, and the message then
            // omits the row part.
            if (i >= 0) {
                alertMsg = String.format("第%d行参数%s超过系统可支持长度%d，请核实后再试。", i, key, len);
            } else {
                alertMsg = String.format("参数%s超过系统可支持长度%d，请核实后再试。", key, len);
            }
            return ResManager.loadKDString(alertMsg,"OcrServiceImpl_206", "ai-cvp-mservice", new Object[0]);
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
        // The last argument is the call type recorded with each API entry. "O" marks this open API
        // entry, and "N" marks the internal entries.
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
        // This overload always passes a null task id, so a new id is generated. It stores no
        // callback, turns off position and page info, and asks for JSON table output.
        return complexDocExtract(null, fileUrl, extractTable,
                extractImageInDoc, false, TableOutputTypeEnum.JSON.getType(), null, "N");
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
        String requestId = RequestContext.get().getRequestId();
        // An empty or missing parameter map returns an error response directly. No API call record
        // is written.
        if (bizParam == null || bizParam.isEmpty()) {
            AlgoResultData resultData = new AlgoResultData();
            resultData.setErrorCode(40002);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0]));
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
        // Absent keys become the string "null" through String.valueOf, not Java null.
        String bizTaskId = String.valueOf(bizTaskIdObj);
        String fileUrl = String.valueOf(fileUrlObj);
        String tableOutType = String.valueOf(tableOutTypeObj);
        // Missing flags stay false. Boolean.parseBoolean yields true only for "true", ignoring
        // case.
        if (extractTableObj != null) {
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
        String reqId = RequestContext.get().getRequestId();
        AlgoResultData resultData = new AlgoResultData();
        // 调用流水唯一标识
        String traceId = UUID.randomUUID().toString();
        // Stays -1 if the failure happens before the task is created, so the catch blocks below
        // then pass "-1" as the task id.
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
            // The map from validFileUrl is expected to hold the file content under "bytes" and its
            // name under "fileName".
            bytes = (byte[]) map.get("bytes");
            logger.info("bytes大小：{}", bytes.length);
            fileName = (String) map.get("fileName");
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = getFilePageNum(bytes, fileName);
            if (algoPageNumAndFileIdVO != null) {
                pageNum = algoPageNumAndFileIdVO.getPageNum();
                logger.info("页码数:{}", pageNum);
                fileId = algoPageNumAndFileIdVO.getFileId();
            }
            // A zero page count covers both a missing page and file id result and a file reported
            // with no pages. It is rejected before the license check, which is keyed on the page
            // count.
            if (pageNum == 0) {
                throw new KDBizException(new ErrorCode("40002", "获取文件页码数异常，请联系管理员处理。"));
            }
            try {
                // An empty id leaves bizTaskIdLong at 0, which later causes a fresh task id to be
                // generated.
                if (StringUtils.isNotEmpty(bizTaskId)) {
                    bizTaskIdLong = Long.parseLong(bizTaskId);
                }
            } catch (NumberFormatException e) {
                logger.error("输入非长整型任务id异常", e);
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("bizTaskId需要传主键类型字符串，请核实后再试。"
                        , "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0])));
            }
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // The code must be a numeric string because it is passed to Integer.parseInt when the
            // call is recorded. An empty code falls back to 40002.
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0]) : errorCode.getMessage();
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", message);
            // The response always carries 40002 for business errors, even when the recorded code
            // differs.
            resultData.setErrorCode(40002);
            resultData.setRequestId(reqId);
            // The exception message, when present, is returned to the caller in place of the
            // generic failure text.
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0]) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("未知异常", ex);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", ex.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(reqId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0]));
            return JSON.toJSONString(resultData);
        }

        // Closing a ByteArrayInputStream has no effect, so the background task started below can
        // still read this stream after the try block exits.
        try (InputStream is = new ByteArrayInputStream(bytes)) {
            // 提取任务创建前校验License，不通过则抛出异常
            if (!LicenseUtils.checkLicense(pageNum, LicenseCountServiceNameEnum.COMPLEX_DOC_EXTRACT.getName(), traceId)) {
                throw new KDBizException(ResManager.loadKDString("许可校验不通过，请检查平台是否有【视觉识别服务】许可或可用流量是否大于0", "OcrServiceImpl_207", "ai-cvp-mservice", new Object[0]));
            }
            // 校验通过，请求提取：创建异步任务
            taskId = reqAlgoAsyncForCreateTask(bizTaskIdLong, is, fileName, pageNum, fileId,
                    extractTable, extractImageInDoc, docWithSiteAndPageNum);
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
            // Runs only after the history row is saved and the trace relation is stored.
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
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0]) : errorCode.getMessage();
            // Runs for every failure after the file was loaded, including a failed license check,
            // where taskId is still -1.
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", message);
            resultData.setErrorCode(40002);
            resultData.setRequestId(reqId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0]) : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("未知异常", ex);
            LicenseUtils.ensureCallNumToAlgoAsync(false, String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            // 更新调用信息表
            OcrControlUtils.saveApiInfo(status, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", ex.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(reqId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0]));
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
        // Without table extraction the output type is always "json", whatever was requested.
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
        // A bizTaskId of 0 means the caller supplied none, so a new id is generated. Otherwise the
        // caller's id becomes the task id as is.
        Long taskId = 0L == bizTaskId ? DB.genLongId("cvp_ctie_history"): bizTaskId;
        // The algorithm call runs on a pool thread, so the id is returned before the call
        // finishes. A failure there is recorded only by marking the history row as error. If no
        // row with this taskid is found yet, nothing is updated.
        ThreadUtils.get().execute(() -> {
            try {
                doReqAlgo(taskId + "", "A", is,
                        fileName, getExtractPageNum(pageNum), fileId,
                        extractTable, extractImageInDoc, docWithSiteAndPageNum);
            } catch (Throwable e) {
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
        long taskId = vo.getTaskId();
        String taskStatus = vo.getStatus();
        Map<String, String> callbackInfo = vo.getCallbackInfo();
        String docName = vo.getDocName();
        String docPath = vo.getDocPath();
        DynamicObject ctieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        // The row id is generated separately from the task id. Lookups elsewhere in this class go
        // by the taskid field, not by id.
        ctieHistoryObj.set("id", DB.genLongId("cvp_ctie_history"));
        // The code rule is resolved against this new object, so billno is taken after the id is
        // set.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ctieHistoryObj.getDataEntityType().getName(), ctieHistoryObj, null);
        ctieHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ctieHistoryObj));
        ctieHistoryObj.set("billstatus", "A");
        ctieHistoryObj.set("taskId", taskId);
        ctieHistoryObj.set("docname", docName);
        ctieHistoryObj.set("docpath", docPath);
        ctieHistoryObj.set("callback", JSON.toJSONString(callbackInfo));
        ctieHistoryObj.set("extractstatus", taskStatus);
        // createtime holds the epoch milliseconds taken when the request started, not the save
        // time.
        ctieHistoryObj.set("createtime",  startTime);
        ctieHistoryObj.set("creator", RequestContext.get().getCurrUserId());

        ctieHistoryObj.set("pagecount", vo.getPageCount());
        ctieHistoryObj.set("extracttable", vo.getExtractTable());
        ctieHistoryObj.set("extractimageindoc", vo.getExtractImageInDoc());
        ctieHistoryObj.set("docwithsiteandpage", vo.getDocWithSiteAndPage());
        ctieHistoryObj.set("tableoutputtype", vo.getTableOutputType());
        // The starting progress text, which the background failure handler overwrites with its own
        // text.
        ctieHistoryObj.set("progressinfo", ResManager.loadKDString("文件传输中...","OcrServiceImpl_110", "ai-cvp-mservice", new Object[0]));

        SaveServiceHelper.save(new DynamicObject[]{ctieHistoryObj});
        logger.info("调用方式：{}", status);
        // Recorded with code 0 and elapsed 0 as the success entry for this call. Failures are
        // recorded by the callers' catch blocks instead.
        OcrControlUtils.saveApiInfo(status, 0, 0, "cvp_ctie_history", 0L,
                RequestContext.get(), "cvp_template", taskId);
    }
}
