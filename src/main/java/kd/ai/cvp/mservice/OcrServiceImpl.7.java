package kd.ai.cvp.mservice;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.http.HttpEntity;

public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
    // 默认100页，超过100页，不让识别
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");
    /**
     * Both properties are read once at class load. A non-numeric pdf_split_size makes the class
     * fail to initialise.
     */
    private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));

    private void validParamForRedClause(String url, String terms) {
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", "ai-cvp-mservice"));
        }
        // The URL must refer to an existing attachment, not just be non-empty.
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", "ai-cvp-mservice"));
        }
        if (StringUtils.isEmpty(terms)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
    }

    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        return ocrImage(businessObject, templateNumber, imageData, invokeType, null);
    }

    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType, Map<String, String> bizParam) {

        // A new traceId is created per call and tags every result and log line of this request.
        String traceId = UUID.randomUUID().toString();
        boolean hasRight = LicenseUtils.validApiPermission();
        // 校验是否有接口权限。
        if (!hasRight) {//api 权限
            logger.error("用户没有权限，请检查权限配置。");
            // Without API permission the call returns 40012 before any temp file is written or
            // license consumed.
            AlgoResultData resultData = new AlgoResultData(traceId, 40012, ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrServiceImpl_101", "ai-cvp-mservice"));
            return SerializationUtils.toJsonString(resultData);
        }
        long beginServiceMillon = System.currentTimeMillis();
        // Invocation type "C" always resolves to the template business object, whatever the caller
        // passed, and this happens before the parameters are validated.
        if ("C".equals(invokeType)) {
            businessObject = "cvp_template";
        }
        // 校验参数信息。
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        // A non-null result means validation rejected the request.
        if (null != resultData) {
            logger.info(traceId + " traceId-调用云平台算法识别结束 ");
            logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillon));
            return SerializationUtils.toJsonString(resultData);
        }

        logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0,35)));
        String tempFileId = kd.bos.util.StringUtils.getEmpty();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
        int pageNum = 0;
        long start = System.currentTimeMillis();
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
                        "请检查传递的文件类型是否正确。", "OcrServiceImpl_003", "ai-cvp-mservice");
                return SerializationUtils.toJsonString(new AlgoResultData(traceId, 40002, notSuitStr, null));
            }
            // The decoded bytes are type-checked after saving, so the declared prefix is not the
            // only check.
            tempFileId = saveTempfile(imageData);

            // 若base64转换后的文件为pdf或者图片格式才继续执行，若存在其他格式由校验工具类校验后返回错误提示结果至resultData
            try {
                CommonUtil.validFileType(tempFileId, "jpg,jpeg,png,pdf");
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
            // Templates not listed here are custom templates: they are sent as JSON under
            // "imageBase64", and valiadCustomTemplate can return an error result that skips
            // recognition.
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
                    resultData = valiadCustomTemplate(templateNumber, traceId);
                    requestType = 1;
                    paramKey = "imageBase64";
                    break;
            }
            // 2) 业务处理
            if (null == resultData) {
                Map<String, Object> map = calculatePgNumAndType(tempFileId,handleTypeEnum);
                if (!map.isEmpty()) {
                    pageNum = (int) map.get("pageNum");
                    handleTypeEnum = (OcrHandleTypeEnum) map.get("handleType");
                    if (pageNum < 1) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), "系统异常，请联系管理员处理。"));
                    }
                }
                // pageNum starts at 0, so if it is never set the request fails here before any
                // license is checked or consumed.
                if (pageNum < 1) {
                    throw new KDBizException(new ErrorCode(String.valueOf(40000),
                            ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。", "OcrServiceImpl_02", "ai-cvp-mservice")));
                }
                // The license is checked against the page count, for example 12 for a 12-page PDF
                // recognised on all pages.
                boolean licenseCheckFlag = LicenseUtils.checkLicense(pageNum, templateNumber, traceId);
                // 若校验错误，抛出错误码相关的异常信息，不进行算法识别。
                if (!licenseCheckFlag) {
                    throw new KDBizException(new ErrorCode(String.valueOf(40004),
                            ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_03", "ai-cvp-mservice")));
                }
                resultData = requestAlgoForResult(bizParam, imageData, tempFileId, paramKey, templateNumber, traceId, requestType, handleTypeEnum);
                // 消耗许可
                LicenseUtils.ensureCallNumToAlgo(null != resultData && resultData.getErrorCode() == 0,traceId, sourceTypeEnum);
            }
        } catch (KDBizException be) {
            String message = be.getMessage();
            ErrorCode errorCode = be.getErrorCode();
            // Codes thrown above are numeric strings such as "40004". When the code is missing or
            // empty, 40000 is used.
            resultData = new AlgoResultData(traceId, null != errorCode && !StringUtils.isEmpty(errorCode.getCode()) ? Integer.parseInt(errorCode.getCode()) : 40000, message, null);
            // 消耗许可，未成功调用算法
            LicenseUtils.ensureCallNumToAlgo(false,traceId, sourceTypeEnum);
            logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, be);
        } catch (Exception e) {

            String message = ResManager.loadKDString(String.format("模版：%s 识别异常，%s ，", templateNumber, e.getMessage()), "OcrServiceImp_04", "ai-cvp-mservice");
            resultData = new AlgoResultData(traceId, 40000, message, null);
            // 消耗许可，未成功调用算法
            LicenseUtils.ensureCallNumToAlgo(false,traceId, sourceTypeEnum);
            logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, e);
        } finally {
            // This runs on every exit from the try, including the early returns for unsupported
            // prefixes and failed type checks.
            LocalTempFileCache.remove(tempFileId);
        }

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
        logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillon));
        return SerializationUtils.toJsonString(resultData);
    }


    /**
     * 计算pdf页数以及处理方式。
     */
    private Map<String,Object> calculatePgNumAndType(String tempFileId,OcrHandleTypeEnum handleTypeEnum) throws IOException {
        // Images, and PDFs not handled as all pages, count as one page. Only TYPE_PDF_ALLPAGES
        // bills per page.
        int pageNum = 1;
        Map<String, Object> map = new HashMap<>(10);
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            // 结果为空表示是pdf文件。
            if (StringUtils.isEmpty(result)) {
                // 是否pdf识别全部页
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    // The type check has already read from this stream, so getPdfPage reopens the
                    // temp file when the count comes back below 1.
                    pageNum = getPdfPage(tempFileId,inputStream);
                    if (pageNum < 1) {
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), "系统异常，请联系管理员处理。"));
                    }
                    // PDF_PAGENUM_MAX is parsed on every call. With the default of 100, a 101-page
                    // PDF is rejected with 40002 before any license is checked.
                    if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40002), ResManager.loadKDString("文件页数超过系统默认的最大值", "OcrServiceImpl_2", "ai-cvp-mservice") + PDF_PAGENUM_MAX + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", "ai-cvp-mservice")));
                    }
                    // A one-page PDF is handled as a first-page image instead of being split.
                    if (pageNum == 1) {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                }
            } else {
                // Any non-PDF file becomes TYPE_IMG, even for templates configured for
                // TYPE_PDF_ORIGIN or TYPE_PDF_ALLPAGES.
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
        logger.info(String.format("ocrHandleType:%s", typeEnum.getType()));
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        // For TYPE_IMG and TYPE_PDF_FIRSTPAGE, imageData is replaced by the compressed image.
        // TYPE_PDF_ORIGIN keeps the caller's base64, and TYPE_PDF_ALLPAGES returns its own result.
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
                        // A PDF that yields no page image is treated as a missing file.
                        throw new KDBizException("文件不存在，请核实无误后重试。");
                    }
                    break;
                // 算法参数传递pdf流，处理方式按照原流逻辑即可
                case TYPE_PDF_ORIGIN:
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                default:
                    throw new KDBizException(new ErrorCode(String.valueOf(40002), ResManager.loadKDString("未知错误，请联系管理员处理。", "OcrServiceImpl_05", "ai-cvp-mservice")));
            }
        } finally {
            // The derived streams are closed here because the try-with-resources only covers the
            // temp file stream.
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
        return httpAlgo(paramKey, imageData, bizParam, templateNumber, traceId, requestType);
    }

    /**
     * PDF文件分页拆分,并进行识别。
     */
    private AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType, String traceId) throws Exception {
        // Starting with an empty list makes the cleanup in finally a no-op when splitting throws.
        List<String> pdfLocalIds = new ArrayList<>(16);
        try {
            // Split files are prefixed with the template code followed by the traceId, so
            // concurrent calls do not collide.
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
        // One entity is built per image string, in input order, with no business parameters.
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
        // A null or empty list is skipped so nothing is removed.
        if (null != localDirs && !localDirs.isEmpty()) {
            LocalTempFileCache.batchRemove(localDirs);
        }
    }
}
