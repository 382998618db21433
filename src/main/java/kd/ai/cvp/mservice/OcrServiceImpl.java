package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Entry points that catch errors report them as error codes inside the returned JSON rather than
 * throwing, so callers must check errorCode.
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    private static final String SUPPORTFILETYPES = "jpg,jpeg,png,pdf";

    private static final String APPID = "ai-cvp-mservice";

    /**
     * PDF支持最大的页数
     */
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");

    /**
     * 每次请求算法原子接口的pdf的页数
     */
    private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));

    private static final String ERROR_TIPS = "系统异常，请联系管理员处理。";

    private static final String LLM_RESULT_NOT_FOUND = "not found";

    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString(
            "请求失败，请联系管理员处理。",
            "OcrServiceImpl_004",
            APPID);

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
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            if (!map.isEmpty()) {
                byte[] bytes = (byte[]) map.get("bytes");
                String fileName = (String) map.get("fileName");
                logger.info("文件名称：{}，bytes大小：{}", fileName, bytes == null ? 0 : bytes.length);
                String imageData = OcrControlUtils.getFileBase64(bytes);
                return ocrImage(businessObject, templateNumber, imageData, "B");
            }
        } catch (KDBizException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            // 42000 is used when the exception carries no code. Otherwise the exception's code is
            // parsed as an int.
            int eCode = Integer.parseInt("42000");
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

        // Still null only when validFileUrl returned an empty map without throwing, so the caller
        // gets a generic 40000 error instead of an empty response.
        if (algoResultData == null) {
            logger.error("文件校验获取文件信息异常。");
            algoResultData = AlgoResultData.error(40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        // The file type argument is ignored; every call goes through the base64 image path.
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
        // Inputs longer than 200 characters are logged as their first 199. For example, a
        // 5000-character contract logs 199 characters.
        logger.info("变量提取微服务接口，开始。入参：{}",
                StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length() > 200 ? wordJsonStr.substring(0, 199) : wordJsonStr);
        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        String requestId = UUID.randomUUID().toString();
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
            // Numeric codes carried by the exception are passed through. Without a code, the
            // response falls back to 40000.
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
            // Only reached for empty input, which validInputParam has already rejected when called
            // from extractVariablesSite.
            return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
    }

    /**
     * Returns only when the response parses, its error code is 0 and data is present; the data's
     * string form is re-parsed as a JSON array so callers get an array rather than a quoted
     * string. Every other case throws code 30011 with the algorithm's description, or with the
     * default message when the response did not parse at all.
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
        if (StringUtils.isEmpty(wordJsonStr)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
        try {
            // The parse only checks that the input is a JSON object that binds to VariableSiteVO.
            // The result is discarded and the original string is sent to the algorithm unchanged.
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        } catch (Exception e) {
            logger.error("非json格式入参", e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)));
        }
    }

    @Override
    public String getAllTieFields(String planNumber) {
        logger.info("视觉识别微服务API调用-start params: planNumber:{}", planNumber);
        AlgoResultData algoResultData = validAllTieFieldsParams(planNumber);
        if (algoResultData != null) {
            return SerializationUtils.toJsonString(algoResultData);
        }

        List<String> planStrList = new ArrayList<>(16);
        // Empty segments are dropped, so "P1,,P2," gives [P1, P2] and "," gives an empty list. A
        // value without a comma is used as is.
        if (planNumber.contains(",")) {
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        } else {
            planStrList.add(planNumber);
        }

        List<MserviceRetVO> retList = new ArrayList<>(16);
        // An empty list, or numbers matching no plan, add no entry, so the result may be "[]".
        // Unmatched numbers are not reported.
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
            // A field counts as a table field only when both the table number and name are
            // present. Otherwise the flag is "false" and the table name and number stay unset.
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

    private AlgoResultData validAllTieFieldsParams(String planNumber) {
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrServiceImpl_002", "ai-cvp-common");
            // The trace id comes from the current request context. A non-null result stops
            // getAllTieFields before any query.
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    /**
     * 外部接口--合同文本-红线条款比对接口
     */
    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        AlgoResultData resultData = null;
        String requestId = UUID.randomUUID().toString();
        // This source type is used only for failure counting. Successful calls are counted as
        // INFOEXTRACT.
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // 耗时开始时间
        long startTime = System.currentTimeMillis();
        try {
            // 校验参数
            validParamForRedClause(url, terms);
            // The attachment is copied to a temp file first, because the type check and text
            // extraction both read the local copy. Only docx is accepted.
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            // 文件校验 文件类型，大小，页数
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // 参数解析
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            // An empty JSON array of terms is rejected as a parameter error.
            if (redClauseExtractVOS.isEmpty()) {
                throw new KDBizException(OcrCommon.ResCode.get_param_error());
            }
            logger.info("输入路径：{}", url);
            // The suffix is taken after the last dot of the resolved real path. For example,
            // "x/y/contract.docx" gives "docx"; a path without a dot yields the whole path.
            url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = this.getWordContent(tempPath, suffixStr);

            // 授权判断
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode(String.valueOf(40004), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03", APPID)));
            }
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

        // The fallback makes sure the caller always gets JSON carrying the requestId, even if the
        // algorithm call returned null.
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
        // The OpenAPI variant fixes the business object to "cvp_template" and the bill id to "1",
        // and passes type "I" where createTieTask passes "H".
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
}
