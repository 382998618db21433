/*
 * Compares two .docx documents given by URL and returns the comparison result as a JSON-shaped
 * map. quickDocDiff first calls validParam, which fetches both files and checks their names. It
 * then checks the license, extracts paragraph layouts with getWordContentByPOI and posts them to
 * the remote generalDocDiff endpoint through getResultByAlgoAPI. Errors thrown inside its try
 * block are turned into an AlgoResultData with a numeric error code. The license usage and the API
 * call are recorded for both successful and failed outcomes.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tda.QuickDocDiffLayout;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OcrQuickDocDiffServiceImpl implements OcrQuickDocDiffService {
    private final Log logger = LogFactory.getLog(OcrQuickDocDiffServiceImpl.class);

    /**
     * Prefix for resource keys passed to ResManager.loadKDString; for example CLAZZ_PREFIX + "11"
     * gives the key "OcrQuickDocDiffServiceImpl_11", looked up in the PACKAGENAME resource
     * package.
     */
    private static final String CLAZZ_PREFIX = "OcrQuickDocDiffServiceImpl_";

    private static final String PACKAGENAME = "ai-cvp-mservice";

    /**
     * Expects the keys "baseUrl" and "compareUrl" in the map. Errors raised inside the try block
     * are not propagated; they become an error result, and the caller always gets the result
     * object converted to a map.
     */
    @Override
    public Map<String, Object> quickDocDiff(Map<String, String> map) {
        String traceId = RequestContext.get().getTraceId();
        logger.info("快捷比对接口开始：map:{},traceId:{}", JSON.toJSONString(map), traceId);
        // A UUID with its hyphens removed, giving 32 hex characters. The same id is passed to the
        // license check, the usage record and the remote call, so all three refer to one request.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.FILEDIFFERENCE;
        long startTime = System.currentTimeMillis();

        AlgoResultData algoResultData = null;
        try {
            // 校验文件是否存在,以及其他参数
            Map<String, Object> validMap = validParam(map);
            // validParam either throws or fills both entries, so an empty map only arises if that
            // contract changes.
            if (validMap.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数校验失败,请检查文件是否存在。", CLAZZ_PREFIX + "11", PACKAGENAME)));
            }
            // 获取模板文档和比对文档内容
            byte[] baseBytes = (byte[]) validMap.get("baseBytes");
            byte[] compareBytes = (byte[]) validMap.get("compareBytes");
            // 校验文件中的内容
            if (baseBytes.length < 1 || compareBytes.length < 1) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空，请检查文件是否正常。", CLAZZ_PREFIX + "12", PACKAGENAME)));
            }
            // 判断license可用次数
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.QUICK_DOC_DIFF.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode("40004", ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", CLAZZ_PREFIX + "01", PACKAGENAME)));
            }
            // 通过POI获取docx的内容
            QuickDocDiffLayout docDiffLayout = getWordContentByPOI(baseBytes, compareBytes);
            // 调用generalDocDiff接口
            algoResultData = getResultByAlgoAPI(docDiffLayout, requestId);

            // 记录次数
            LicenseUtils.ensureCallNumToAlgo(algoResultData != null && algoResultData.getErrorCode() == 0, requestId, SourceTypeEnum.FILEDIFFERENCE);
        } catch (KDBizException e) {
            logger.error("业务异常,请查看日志。", e);
            String message = e.getMessage();
            ErrorCode errorCode = e.getErrorCode();
            // The string code becomes the numeric result code, for example "40002" gives 40002 and
            // "403001" gives 403001. A missing code falls back to 40000, and a missing ErrorCode
            // falls back to the exception message.
            algoResultData = new AlgoResultData(
                    requestId,
                    (errorCode != null && !StringUtils.isEmpty(errorCode.getCode())) ? Integer.parseInt(errorCode.getCode()) : 40000,
                    errorCode != null ? errorCode.getMessage() : message,
                    null);
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // The message carries the requestId and the exception text, so the caller can match
            // the failure to the logs.
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), CLAZZ_PREFIX + "02", PACKAGENAME);
            algoResultData = new AlgoResultData(
                    requestId,
                    40000,
                    message,
                    null);
            LicenseUtils.ensureCallNumToAlgo(false, requestId, sourceTypeEnum);
        }

        // The API call is recorded for every outcome, success or failure. The elapsed time runs
        // from startTime and covers validation, the license check, document parsing and the remote call.
        // A null result is recorded as 40000.
        OcrControlUtils.saveApiInfo("E",
                algoResultData != null ? algoResultData.getErrorCode() : 40000, 0L,
                ResManager.loadKDString("快捷差异比对", CLAZZ_PREFIX + "100", PACKAGENAME),
                System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", "");
        // Reached when the remote response parses to no object, so the caller still gets a
        // requestId and an error code.
        if (algoResultData == null) {
            algoResultData = new AlgoResultData();
            algoResultData.setRequestId(requestId);
            algoResultData.setErrorCode(40000);
            algoResultData.setData(null);
            algoResultData.setDescription(ResManager.loadKDString("请求失败，请联系管理员处理。", CLAZZ_PREFIX + "03", PACKAGENAME));
        }
        // Serialized with the platform serializer and parsed back by fastjson, so callers receive
        // plain map and list values instead of the entity.
        return JSON.parseObject(SerializationUtils.toJsonString(algoResultData));
    }

    /**
     * 调用算法服务的generalDocDiff接口
     *
     * @param docDiffLayout 模板文档和比对文档的段落信息
     * @param requestId 请求id
     * @return 比对结果
     */
    private AlgoResultData getResultByAlgoAPI(QuickDocDiffLayout docDiffLayout, String requestId) {
        // A document that yields no paragraphs is rejected with 403001 before any remote call.
        if (docDiffLayout == null || docDiffLayout.getBaseLayouts().isEmpty() || docDiffLayout.getCompareLayouts().isEmpty()) {
            throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("提取文档结果异常，请联系管理员处理。", CLAZZ_PREFIX + "13", PACKAGENAME)));
        }
        String result = null;
        AlgoResultData algoResultData = null;
        List<NameValuePair> params = new ArrayList<>(4);
        // The whole layout travels as a single form field, docContent, holding its JSON text; the
        // form is encoded as UTF-8.
        params.add(new BasicNameValuePair("docContent", JSON.toJSONString(docDiffLayout)));
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            // A transport failure returns a 403001 result instead of throwing. quickDocDiff then
            // records the call as failed through its normal path rather than its catch blocks.
            result = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/generalDocDiff", entity, requestId);
        } catch (Exception e) {
            logger.error("quick doc diff error - traceId:{},requestId:{}", RequestContext.get().getTraceId(), requestId);
            algoResultData = new AlgoResultData();
            algoResultData.setErrorCode(403001);
            algoResultData.setRequestId(requestId);
            algoResultData.setDescription("未知异常。");
            algoResultData.setData(null);
            return algoResultData;
        }
        // The response body maps directly onto AlgoResultData, and its errorCode decides how
        // quickDocDiff records usage.
        return JSON.parseObject(result, AlgoResultData.class);
    }

    /**
     * 使用POI获取docx的段落信息
     *
     * @param baseBytes 模板文档
     * @param compareBytes 比对文档
     * @return 两份文档的段落信息
     */
    private QuickDocDiffLayout getWordContentByPOI(byte[] baseBytes, byte[] compareBytes) {
        // Both streams are closed by try-with-resources, and an IOException while reading them
        // becomes error 403001.
        QuickDocDiffLayout docDiffLayout = new QuickDocDiffLayout();
        try (InputStream baseStream = new ByteArrayInputStream(baseBytes);
             InputStream compareStream = new ByteArrayInputStream(compareBytes);) {
            // The base document is parsed first and fills the base list; the compare document
            // fills the compare list.
            docDiffLayout.setBaseLayouts(CommonUtil.getParagrapLayout(baseStream));
            docDiffLayout.setCompareLayouts(CommonUtil.getParagrapLayout(compareStream));
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("提取文档信息异常，请联系管理员处理。", CLAZZ_PREFIX + "13", PACKAGENAME)));
        }
        return docDiffLayout;
    }

    /**
     * CommonUtil.validFileUrl resolves each URL into a map whose "fileName" and "bytes" entries
     * are used here. The base document is checked before the compare document, so a bad base
     * document is reported first. The result holds the keys baseBytes and compareBytes.
     */
    private Map<String, Object> validParam(Map<String, String> map) {
        if (null == map || map.isEmpty()) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空，请检查后重试。", CLAZZ_PREFIX + "04", PACKAGENAME)));
        }
        String baseUrl = map.get("baseUrl");
        String compareUrl = map.get("compareUrl");
        // 返回流数据
        Map<String, Object> result = new HashMap<>(2);
        Map<String, Object> baseMap = CommonUtil.validFileUrl(baseUrl);
        validFileType4Stream(baseMap, "base");
        result.put("baseBytes", baseMap.get("bytes"));

        Map<String, Object> compareMap = CommonUtil.validFileUrl(compareUrl);
        validFileType4Stream(compareMap, "compare");
        result.put("compareBytes", compareMap.get("bytes"));
        return result;
    }

    /**
     * 判断文件的格式为docx
     *
     * @param param 文件信息
     * @param type base为模板文档，其他为比对文档
     */
    private void validFileType4Stream(Map<String, Object> param, String type) {
        String finalFileName = (String) param.get("fileName");
        // "base" selects the label 模板文档 (template document), and any other value selects 比对文档
        // (compared document). The label is placed at the start of the error text.
        String tipText = type.equals("base") ? "模板文档" : "比对文档";
        // The suffix check is case-sensitive and looks only at the name, so "a.DOCX" is rejected
        // and the file content is never inspected.
        if (!finalFileName.endsWith(".docx")) { // 非docx格式
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString(tipText + "不支持非docx文档进行快捷比对，请核实后再试。",
                            CLAZZ_PREFIX + "10", PACKAGENAME)));
        }
    }
}
