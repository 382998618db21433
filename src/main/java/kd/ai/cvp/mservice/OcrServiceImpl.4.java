package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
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

public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);


    /**
     * Builds the 1-based page list for a page count, e.g. 3 gives [1, 2, 3]; 0 gives an empty
     * list, and a negative count makes the ArrayList constructor throw IllegalArgumentException.
     */
    private List<Integer> getExtractPageNum(int pageNum) {
        List<Integer> pages = new ArrayList<>(pageNum);
        for (int i = 0; i < pageNum; i++) {
            pages.add(i + 1);
        }
        return pages;
    }

    /**
     * The bytes are first stored as a temporary file because the validation below works on a
     * stored file id rather than on the raw bytes.
     */
    private AlgoPageNumAndFileIdVO getFilePageNum(byte[] bytes, String fileName) throws Exception {
        // 保存临时文件获取文件id
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
        // The size limit is 50 * 1024 * 1024 = 52,428,800 bytes; only the listed extensions pass.
        return CommonUtil.fileValid(tempFileId, fileName, null,
                "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 50 * 1024L * 1024L, 500);
    }

    /**
     * Submits the file to the complex-document extraction service and returns the task id it
     * assigns; the input stream is always consumed and closed here.
     */
    private long doReqAlgo(String taskId, String businessConfig, InputStream in, String fileName,
                                     List<Integer> pageList, Long fileId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum) {

        try {
            RequestContext requestContext = RequestContext.get();
            // 调用算法
            String tenantCode = requestContext.getTenantCode();
            String tenantName = requestContext.getTenantInfo().getName();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            multipartEntityBuilder.addTextBody("extractTable", String.valueOf(extractTable));
            multipartEntityBuilder.addTextBody("extractImageInDoc", String.valueOf(extractImageInDoc));
            multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", String.valueOf(docWithSiteAndPageNum));
            // A null or zero file id is sent as an empty string.
            multipartEntityBuilder.addTextBody("fileId", fileId != null && fileId != 0L ? fileId+"" : "");
            logger.info("源文件传递文件流...");
            multipartEntityBuilder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA, fileName);
            // Page numbers are sent sorted and comma-joined, e.g. [3, 1, 2] becomes "1,2,3".
            String pageNums = pageList.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
            multipartEntityBuilder.addTextBody("targetPageNums", pageNums);
            // An empty task id is sent as "0".
            multipartEntityBuilder.addTextBody("taskId", StringUtils.isEmpty(taskId) ? "0" : taskId);
            HttpEntity httpEntity = multipartEntityBuilder.build();
            String resultStr;
            logger.info("创建复杂文档提取");
            try {
                resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", httpEntity);
            } catch (Exception e) {
                logger.error("请求异常", e);
                throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。", "OcrserviceImpl_200", "ai-cvp-mservice", new Object[0]));
            }
            logger.info(String.format("CTIE 创建任务完成,请求返回结果：%s", resultStr));
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            // A response that does not parse, or any non-zero errorCode, becomes business error
            // 402001; on success the data must carry a taskId.
            if (resultData == null || resultData.getErrorCode() != 0) {
                throw new KDBizException(new ErrorCode("402001",
                        ResManager.loadKDString("创建任务失败，请联系管理员处理。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0])));
            } else {
                JSONObject jsonObject = JSON.parseObject(resultData.getData().toString());
                return jsonObject.getLong("taskId");
            }
        } finally {
            // Closed on every path, including a failed request, so callers must not reuse the
            // stream.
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
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        // The do/while(false) lets the empty-id check break straight to the single return.
        do {
            if (StringUtils.isEmpty(taskId)) {
                algoResultData.setErrorCode(40002);
                algoResultData.setDescription(ResManager.loadKDString("任务不存在", "OcrServiceImpl_201", "ai-cvp-mservice", new Object[0]));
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
                // The code of a KDException is parsed as an int and returned as the response error
                // code.
                algoResultData.setErrorCode(Integer.parseInt(code));
            } catch (Exception e) {
                logger.error("查询失败", e);
                algoResultData.setRequestId(traceId);
                algoResultData.setDescription(ResManager.loadKDString("fail 未知的异常，请联系管理员处理。", "OcrServiceImpl_102", "ai-cvp-mservice", new Object[0]));
                algoResultData.setErrorCode(40000);
            }
        } while (false);
        return JSON.toJSONString(algoResultData);
    }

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
                    if (llmHistoryObj == null) {
                        throw new KDBizException("回调的大模型提取任务不存在，请检查。任务id:" + taskId);
                    }
                    String iehistory = llmHistoryObj.getString("iehistory");
                    historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
                    ieTaskId = historyObj.getString("taskid");
                    StringBuilder result1;
                    // Only errorCode "0" counts as a normal chunk; an entry without a status is
                    // ignored.
                    if (StringUtils.isNotEmpty(errorCode) && "0".equals(errorCode)) {
                        if (StringUtils.isNotEmpty(status)) {
                            // Reloads the text accumulated from earlier callbacks so the new
                            // fragment is appended to it.
                            result1 = new StringBuilder(this.getLLMResult(taskId));
                            // "data: [DONE]" or any status other than "running" ends the stream;
                            // only "success" is accepted as a final status, anything else fails
                            // the task.
                            if ("data: [DONE]".equals(result) || !"running".equals(status)) {
                                if ("success".equals(status)) {
                                    this.doAfterHandler(result1.toString(), llmHistoryObj, historyObj);
                                    // The cache is dropped only after post-processing succeeds, so
                                    // a failure there leaves the accumulated text in place.
                                    this.removeLLMResult(taskId);
                                    // 扣减大模型次数
                                    if (!historyObj.getBoolean("isTest")) {
                                        LicenseUtils.ensureCallNumToAlgoAsync(true, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                                        // 文档命令回调业务系统
                                        CommonUtil.doCallBack(historyObj);
                                    }
                                    // Skips the append below, so the terminating chunk never
                                    // enters the result.
                                    continue;
                                } else {
                                    this.logger.error("未知异常，任务id:{}", taskId);
                                    throw new KDBizException("未知回调信息,请检查。");
                                }
                            }

                            // A running callback with an empty result leaves the cached text
                            // unchanged.
                            if (StringUtils.isNotEmpty(result)) {
                                result1.append(getResult(result));
                                this.setLLMResult(taskId, result1.toString());
                            }
                        }
                    } else {
                        logger.info("请求aicc返回异常，errorcode:{},message:{}", errorCode, message);
                        // Only aicc.100007 with a connection reset or read timeout leads to
                        // resubmission; any other code fails the task with that code and message.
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
            // One failing entry stops the whole batch; the records loaded last are the ones marked
            // as error.
            logger.error("回调结果失败,data信息：{}", JSON.toJSONString(data), e);
            if (historyObj != null) {
                // Reports the call with false for non-test extractions, the counterpart of the
                // true report made on success.
                if (!historyObj.getBoolean("istest") && StringUtils.isNotEmpty(ieTaskId)) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                }
                historyObj.set("extractstatus", "error");
                String message = e.getMessage();
                // Keeps the progress text to 200 characters, e.g. a 350-character message keeps
                // its first 200.
                if (StringUtils.isNotEmpty(message) && message.length() > 200) {
                    message = message.substring(0, 200);
                }
                historyObj.set("progressinfo", StringUtils.isEmpty(message) ? ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。", "OcrserviceImpl_301", "ai-cvp-mservice", new Object[0]) : message);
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
        // Resubmits the extraction with the same document text and plan fields and repoints the
        // history to the new task.
        String iehistory = llmHistoryObj.getString("iehistory");
        DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
        // 提交任务前判断是否多次重提，已经重提过两次，就不再重提
        QFilter qFilter = new QFilter("iehistory", "=", iehistory);
        QFilter repealFilter = new QFilter("requesttask", "=", false);
        DynamicObject[] llmHisObjList = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,extractstatus,requesttask", new QFilter[]{qFilter, repealFilter});
        // Each resubmission sets the old record's requesttask to false, so two such records for
        // one history mean two resubmissions have already happened.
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
        // The new record copies layout and page data and starts as running, first extraction, with
        // requesttask true.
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
        ieLLMhistoryObj.set("createtime", new java.util.Date());
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus", "running");
        ieLLMhistoryObj.set("firstextract", true);
        ieLLMhistoryObj.set("requesttask", true);
        // The new record is saved before the old one is flagged and the history is repointed, so
        // callbacks for the new task id can find their record.
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
        llmHistoryObj.set("requesttask", false);
        SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
        historyObj.set("llmtaskid", taskId);
        SaveServiceHelper.update(new DynamicObject[]{historyObj});
    }

    /**
     * Turns one streamed line into its text fragment.
     */
    private String getResult(String result) {
        // 逐步写结果
        if (result.startsWith("data:")) {
            // 写结果
            String dataStr = result.substring(result.indexOf("data:") + 5);
            // Only the first choice is read; its delta content is the fragment.
            JSONObject jsonObject = JSON.parseObject(dataStr);
            JSONArray choices = jsonObject.getJSONArray("choices");
            Object finish_reason = ((JSONObject) choices.get(0)).get("finish_reason");
            // A null or "stop" finish reason yields the fragment, or "" when content is absent.
            if (finish_reason == null || finish_reason.equals("stop")) {
                Object o = ((JSONObject) ((JSONObject) choices.get(0)).get("delta")).get("content");
                if (o != null)
                    return o.toString();
                return "";
            }
        }
        // Any other finish reason, or a line not starting with "data:", is rejected with 405001.
        throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
    }

}
