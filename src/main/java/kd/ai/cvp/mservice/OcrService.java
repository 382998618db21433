/*
 * Contract of the recognition microservice. It covers recognition of image data or a file URL
 * against a business object and a template, with overloads that add a file type, an invoke type
 * and extra parameters. It also offers a license check and create-and-query method pairs for
 * extraction and comparison tasks identified by a task id string.
 */
package kd.ai.cvp.mservice;

import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;

/**
 * 视觉识别微服务接口，其他应用按方法名调用，均返回JSON。
 */
public interface OcrService {

    String distinguishOcrImage(String businessObject, String templateNumber, String imageData);

    String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl);

    String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum);

    boolean checkCVPLicense();

    String extractVariablesSite(String wordJsonStr);

    String getAllTieFields(String planNumber);

    String getContractRedClauseAlter(String url, String terms);

    String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber);

    String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId);

    String queryTieTaskResult(String taskId);

    String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId);

    String queryTdaTaskResult(String taskId);

    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType);

    /**
     * Deprecated positional forms; the overload taking a bizParam map is the one left
     * undeprecated.
     */
    @Deprecated
    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo);

    @Deprecated
    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, String tableOutType, Map<String, String> bizCallBackInfo);

    String complexDocExtract(Map<String, Object> bizParam, Map<String, String> bizCallBackInfo);

    String queryComplexDocExtractInfo(String taskId);

    void llmStreamResponseHandler(List<Map<String, String>> data);

    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType);

    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType, Map<String, String> bizParam);
}
