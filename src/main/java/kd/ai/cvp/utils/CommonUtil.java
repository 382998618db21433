/*
 * Gathers static helpers used around recognition and extraction tasks: reading attachment files
 * and checking their type, size and page count; building HTTP bodies and calling the recognition
 * algorithm; composing a large-model prompt and starting a streamed extraction task through a
 * dispatched service; notifying a business system of task progress; and turning layout blocks into
 * markdown. File checks read the whole content into memory once and build a fresh
 * ByteArrayInputStream for each check, because each check consumes its stream. Parameter failures
 * are raised as KDBizException with code 40002, built by paramError. The one piece of shared state
 * is the distributed cache that maps task ids to trace ids.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * 公共工具：文件校验、算法请求、大模型任务、业务回调、markdown输出。
 */
public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * Application name passed to ResManager.loadKDString when loading the localized messages
     * below.
     */
    private static final String APP = "ai-cvp-mservice";

    /**
     * Error code for each parameter failure raised through paramError.
     */
    private static final String PARAM_ERROR = "40002";

    /**
     * Distributed cache region, used here only for the task id to trace id mapping.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /** 大模型提取提示词：第一个%s为文档描述，第二个为字段要求，文档内容接在末尾 */
    private static final String LLM_PROMPT = "你是专业的文档信息提取助手，请仔细阅读下面的文档内容，按要求提取字段，输出格式为标准json。\n" +
            "文档描述：%s\n" +
            "需要提取的字段及要求：\n" +
            "%s\n" +
            "输出要求：\n" +
            "1.用标准的json输出，只输出json\n" +
            "2.json包含\"非表格字段\"和\"表格字段\"：非表格字段的key为字段名称；表格字段的key为表格名称，value为数组，每个元素是表格的一行，其key为该表格中的字段名称\n" +
            "3.每个key对应的value值请您根据每个字段的“描述与提取要求”总结并按照“输出结果要求”输出，如果按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
            "输出结果示例:\n" +
            "{\n" +
            "\"非表格字段\": {\n" +
            "\"甲方\": \"xx\"\n" +
            "},\n" +
            "\"表格字段\": {\n" +
            "\"商品明细\": [{\"商品名称\": \"xxxxx\", \"数量\": \"1\"}]\n" +
            "}\n" +
            "}\n" +
            "文档内容：\n";

    /**
     * 根据附件路径读取文件
     *
     * @return {bytes: 文件内容, fileName: 路径最后一段}
     */
    public static Map<String, Object> validFileUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            throw paramError(ResManager.loadKDString("文件地址为空，请检查后重试。", "CommonUtil_001", APP));
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (!fileService.exists(url)) {
            throw paramError(ResManager.loadKDString("文件不存在，请检查文件地址。", "CommonUtil_002", APP));
        }
        // Holds two entries, the full content as a byte array and the file name; callers cast each
        // value themselves.
        Map<String, Object> map = new HashMap<>(2);
        // The whole file is read into memory, and try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = fileService.getInputStream(url)) {
            map.put("bytes", in.readAllBytes());
        } catch (IOException e) {
            logger.error("读取文件失败：" + url, e);
            throw paramError(ResManager.loadKDString("文件读取失败，请检查文件。", "CommonUtil_003", APP));
        }
        // Takes the text after the last slash, so "a/b/c.pdf" gives "c.pdf"; with no slash
        // lastIndexOf returns -1 and the whole address is kept.
        map.put("fileName", url.substring(url.lastIndexOf('/') + 1));
        return map;
    }

    /**
     * 校验临时文件类型，不符合时抛出40002
     */
    public static void validFileType(String tempId, String types) {
        // The temp stream is closed after the check; a read failure here and a type failure inside
        // checkType both end as 40002 errors.
        try (InputStream in = LocalTempFileCache.getInputStream(tempId)) {
            checkType(in, types);
        } catch (IOException e) {
            logger.error("读取临时文件失败", e);
            throw paramError(ResManager.loadKDString("文件读取失败，请检查文件。", "CommonUtil_003", APP));
        }
    }

    /**
     * 同validFileType：TMP存储即本地临时文件
     */
    public static void validFileTypeByCommonCache(String tempId, String types) {
        validFileType(tempId, types);
    }

    /**
     * 校验文件类型、大小、页数（pdf取实际页数，其他类型为1页）
     */
    public static AlgoPageNumAndFileIdVO fileValid(String tempId, String fileName, Long fileId, String types,
                                                   long maxBytes, int maxPages) throws IOException {
        // Reads the temp file into memory once so that the type, size and page checks can each
        // start a new stream over the same bytes.
        byte[] bytes;
        try (InputStream in = LocalTempFileCache.getInputStream(tempId)) {
            bytes = in.readAllBytes();
        }
        // Checks run in a fixed order of type, then size, then pages, so an oversized file of a
        // wrong type reports the type error.
        checkType(new ByteArrayInputStream(bytes), types);
        if (bytes.length > maxBytes) {
            throw paramError(String.format(ResManager.loadKDString("文件大小超过限制%s字节，请检查后重试。", "CommonUtil_004", APP), maxBytes));
        }
        int pageNum = 1;
        // An empty message from the pdf-only type check means the content is a pdf, and only then
        // is it parsed for its page count; other files count as 1 page.
        if (StringUtils.isEmpty(StreamHandleUtils.validFileType(new ByteArrayInputStream(bytes), "pdf"))) {
            pageNum = validOrGetPdfNum(new ByteArrayInputStream(bytes));
        }
        logger.info("文件：{}，大小：{}，页数：{}", fileName, bytes.length, pageNum);
        // Example: a 600 page pdf with maxPages 500 fails here even though the size check passed.
        if (pageNum > maxPages) {
            throw paramError(String.format(ResManager.loadKDString("文件页数超过限制%s页，请检查后重试。", "CommonUtil_005", APP), maxPages));
        }
        // fileId is passed through unchanged, and callers may pass null.
        AlgoPageNumAndFileIdVO vo = new AlgoPageNumAndFileIdVO();
        vo.setPageNum(pageNum);
        vo.setFileId(fileId);
        return vo;
    }

    /**
     * 获取pdf页数，不是可读的pdf时抛出异常
     */
    public static int validOrGetPdfNum(InputStream in) throws IOException {
        // Any parse failure becomes a 40002 error, and the document is closed after its pages are
        // counted.
        try (PDDocument document = PDDocument.load(in)) {
            return document.getNumberOfPages();
        } catch (IOException e) {
            logger.error("pdf文件读取失败", e);
            throw paramError(ResManager.loadKDString("文件不是有效的pdf文件，请检查后重试。", "CommonUtil_006", APP));
        }
    }

    /**
     * docx正文段落文本，去掉空段落；不是docx时抛出IOException
     */
    public static List<String> getParagrapLayout(InputStream in) throws IOException {
        // Runtime errors raised while parsing are rewrapped as IOException so callers handle one
        // checked type; paragraphs that are empty or whitespace only are dropped.
        try (XWPFDocument document = new XWPFDocument(in)) {
            return document.getParagraphs().stream().map(XWPFParagraph::getText)
                    .filter(text -> StringUtils.isNotEmpty(text) && !text.trim().isEmpty())
                    .collect(Collectors.toList());
        } catch (RuntimeException e) {
            throw new IOException("不是有效的docx文档", e);
        }
    }

    /**
     * 表单提交，单个字段
     */
    public static HttpEntity getHttpEntity(String imageData, String key) {
        // Encodes one key/value pair as a URL-encoded form body in UTF-8.
        return new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(key, imageData)), StandardCharsets.UTF_8);
    }

    /**
     * 文件流提交，multipart；先读出流的内容，调用方可随即关闭流
     */
    public static HttpEntity getHttpEntity(InputStream in, String key) {
        try {
            // The part is always named file.jpg with a generic binary content type, whatever the
            // stream holds; an IOException from reading is rethrown unchecked.
            return MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody(key, in.readAllBytes(), ContentType.DEFAULT_BINARY, "file.jpg").build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 自定义模板json提交，携带模板的算法id
     */
    public static HttpEntity getHttpEntity(String imageData, String key, String templateNumber) {
        // Looks up the template by number through the object cache and sends its algoid alongside
        // the data as a JSON body.
        DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
        JSONObject body = new JSONObject();
        body.put(key, imageData);
        body.put("algoId", template.getString("algoid"));
        return new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON);
    }

    /**
     * Turns each map entry into a name/value pair, in the map's iteration order.
     */
    public static List<NameValuePair> addBizParam(Map<String, String> bizParam) {
        List<NameValuePair> list = new ArrayList<>(bizParam.size());
        bizParam.forEach((k, v) -> list.add(new BasicNameValuePair(k, v)));
        return list;
    }

    /**
     * 请求识别算法
     *
     * @param requestType 1为自定义模板，其他为预置模板
     */
    public static AlgoResultData requestAlgo(String templateNumber, String traceId, HttpEntity entity, int requestType) throws IOException {
        // Example: requestType 1 posts to /ocr/custom/recognize whatever the template number;
        // requestType 0 with number X posts to /ocr/preset/X.
        String path = requestType == 1 ? "/ocr/custom/recognize" : "/ocr/preset/" + templateNumber;
        String result = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(path, entity, traceId);
        // Logs only the length of the result, 0 when nothing came back, and not its content.
        logger.info("模板：{}，traceId：{}，识别结果长度：{}", templateNumber, traceId, result == null ? 0 : result.length());
        return JSON.parseObject(result, AlgoResultData.class);
    }

    /**
     * Stores the trace id under a key prefixed with cvp_ctie_trace_ and a timeout of 86400;
     * getTraceIdByTaskId builds the same key to read it back.
     */
    public static void setTaskIdAndTraceIdRelation(String taskId, String traceId) {
        cache.put("cvp_ctie_trace_" + taskId, traceId, 86400);
    }

    public static String getTraceIdByTaskId(String taskId) {
        return (String) cache.get("cvp_ctie_trace_" + taskId);
    }

    /**
     * 大模型请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt) {
        // Builds one user message holding the whole prompt; stream is true, so the output is
        // delivered through the callback that buildCallBackParam names.
        Map<String, Object> message = new HashMap<>(2);
        message.put("role", "user");
        message.put("content", prompt);
        Map<String, Object> req = new HashMap<>(2);
        req.put("messages", Collections.singletonList(message));
        req.put("stream", true);
        return req;
    }

    /**
     * 大模型流式结果回调到 OcrService.llmStreamResponseHandler
     */
    public static Map<String, String> buildCallBackParam() {
        // These four entries name the cloud, app, service and method that the dispatched
        // large-model task calls back with its streamed output.
        Map<String, String> map = new HashMap<>(4);
        map.put("cloudId", "ai");
        map.put("appId", "cvp");
        map.put("serviceName", "OcrService");
        map.put("methodName", "llmStreamResponseHandler");
        return map;
    }

    /**
     * 方案的大模型字段要求
     */
    public static String getFieldParam(DynamicObject plan) {
        // Reads the plan's llmentryentity rows and formats them into the numbered field list that
        // goes into the prompt.
        return buildCommonParams(plan.getDynamicObjectCollection("llmentryentity"));
    }

    /**
     * 字段要求文本：名称、描述与提取要求、输出结果要求、所属表格
     */
    public static String buildCommonParams(List<DynamicObject> fields) {
        // Example: a field named 金额 with no description and no table gives "1. 字段名称：金额" followed
        // by empty 描述与提取要求 and 输出结果要求 lines; a null description or output prints as empty text.
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (DynamicObject field : fields) {
            sb.append(i++).append(". 字段名称：").append(field.getString("llmextractfield"))
                    .append("\n   “描述与提取要求”：").append(Objects.toString(field.getString("llmexdescription"), ""))
                    .append("\n   “输出结果要求”：").append(Objects.toString(field.getString("llmoutput"), ""));
            // The table line is added only for fields that belong to a table, which matches the
            // prompt's split into non-table and table fields.
            if (StringUtils.isNotEmpty(field.getString("llmtabname"))) {
                sb.append("\n   所属表格：").append(field.getString("llmtabname"));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * 创建大模型提取任务
     *
     * @param varParams docWord 文档内容, docDescription 文档描述, fieldParam 字段要求
     * @return 大模型任务id
     */
    public static String createLLMTask(Map<String, String> varParams) {
        // Fills the template with the description and field list; missing entries become empty
        // text so the prompt never contains "null".
        String head = String.format(LLM_PROMPT, Objects.toString(varParams.get("docDescription"), ""),
                Objects.toString(varParams.get("fieldParam"), ""));
        String docWord = Objects.toString(varParams.get("docWord"), "");
        String prompt = head + docWord;
        String serviceNumber = "DOUBAO_PRO_32K";
        // Example: a 2,000 character head with 120,000 characters of document gives 122,000, which
        // is above 25,000 and selects the 128K service; it is also above 110,000, so the document
        // is cut to its first 108,000 characters and the prompt becomes exactly 110,000.
        if (prompt.length() > 25000) {
            serviceNumber = "DOUBAO_PRO_128K";
            if (prompt.length() > 110000) {
                logger.info("长度超过110k,截取待提取内容");
                // Only the document content is cut; the head with its instructions and field list
                // is kept whole.
                prompt = head + docWord.substring(0, 110000 - head.length());
            }
        }
        return createLLMTask(prompt, serviceNumber);
    }

    /**
     * 按提示词与大模型服务创建流式提取任务，结果回调到 llmStreamResponseHandler
     *
     * @return 大模型任务id；服务返回的错误码非"0"时按其错误码与信息抛出，无返回时403001
     */
    public static String createLLMTask(String prompt, String serviceNumber) {
        // The arguments are, in order, the callback target, the model service number and the
        // request body serialized as JSON.
        Object[] objects = new Object[]{buildCallBackParam(), serviceNumber, JSON.toJSONString(buildReqParam(prompt))};
        @SuppressWarnings("unchecked")
        Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
        // A null result from the dispatch is reported as 403001.
        if (resultMap == null) {
            logger.error("调用aicc创建大模型提取任务失败。");
            throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "CommonUtil_007", APP)));
        }
        // Any value other than the string "0", including a missing code, counts as failure and is
        // raised with the service's own code and message.
        if (!"0".equals(resultMap.get("errorCode"))) {
            logger.error("error:{},message:{}", resultMap.get("errorCode"), resultMap.get("message"));
            throw new KDBizException(new ErrorCode(resultMap.get("errorCode"), resultMap.get("message")));
        }
        // The returned id identifies the task whose streamed output arrives through the callback.
        return resultMap.get("id");
    }

    /**
     * 按记录的回调信息通知业务系统（任务id、状态、进度），失败只记日志
     */
    public static void doCallBack(DynamicObject history) {
        // Every failure, including a parse error in the stored callback, is logged and swallowed,
        // so the caller's flow is not interrupted.
        try {
            JSONObject callback = JSON.parseObject(history.getString("callback"));
            // A stored callback that parses to null means none was requested, so nothing is sent.
            if (callback == null) {
                return;
            }
            String cloudId = callback.getString("bizCloudId");
            String appId = callback.getString("bizAppId");
            String service = callback.getString("bizCallBackService");
            String method = callback.getString("bizCallBackMethod");
            // All four target names are required, and if any is empty the notification is skipped
            // without a log entry.
            if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(service) || StringUtils.isEmpty(method)) {
                return;
            }
            // Sends the task id, status and progress text as three positional arguments to the
            // named service method.
            DispatchServiceHelper.invokeBizService(cloudId, appId, service, method, history.getString("taskid"),
                    history.getString("extractstatus"), history.getString("progressinfo"));
        } catch (Exception e) {
            logger.error("回调业务系统失败，任务id：" + history.getString("taskid"), e);
        }
    }

    /**
     * 版面数据转为markdown，表格按输出类型渲染并写回该块的text
     *
     * @param docType          文件类型，仅记录
     * @param withSiteAndPage  是否输出每块的页码与位置
     * @param tableOutputType  md、html、json
     */
    public static String getMarkDownContentAndUpdateVO(List<DocTotalRecLayoutDataVO> layouts, String docType,
                                                       boolean withSiteAndPage, String tableOutputType) {
        logger.info("生成markdown，文件类型：{}，表格输出类型：{}", docType, tableOutputType);
        // A null list yields empty text, and an empty list also yields empty text.
        if (layouts == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DocTotalRecLayoutDataVO vo : layouts) {
            // Table blocks that have rows are re-rendered and the block's own text is overwritten,
            // so callers see the rendered table in the list they passed in.
            if ("table".equals(vo.getType()) && vo.getRows() != null && !vo.getRows().isEmpty()) {
                vo.setText(renderTable(vo.getRows(), tableOutputType));
            }
            // Blocks without text are left out, including tables with no rows and no text.
            if (StringUtils.isEmpty(vo.getText())) {
                continue;
            }
            if (withSiteAndPage) {
                // Page and position go inside an HTML comment, so they stay hidden when the
                // markdown is displayed.
                sb.append("<!-- page:").append(vo.getPageNum()).append(" position:")
                        .append(JSON.toJSONString(vo.getPosition())).append(" -->\n");
            }
            // Blocks are separated by a blank line, and the final trim removes the last separator.
            sb.append(vo.getText()).append("\n\n");
        }
        return sb.toString().trim();
    }

    /**
     * Picks the format by comparing with the enum's type strings; any value other than the JSON or
     * HTML type, including null, falls through to a markdown table.
     */
    private static String renderTable(List<List<String>> rows, String type) {
        if (TableOutputTypeEnum.JSON.getType().equals(type)) {
            return JSON.toJSONString(rows);
        }
        StringBuilder sb = new StringBuilder();
        if (TableOutputTypeEnum.HTML.getType().equals(type)) {
            sb.append("<table>");
            for (List<String> row : rows) {
                sb.append("<tr>");
                // Null cells are written as empty text, and cell content is not escaped.
                row.forEach(cell -> sb.append("<td>").append(Objects.toString(cell, "")).append("</td>"));
                sb.append("</tr>");
            }
            return sb.append("</table>").toString();
        }
        // Example: rows [[a,b],[1,2]] give "| a | b |", then "| --- | --- |", then "| 1 | 2 |";
        // the separator has as many columns as the first row.
        for (int i = 0; i < rows.size(); i++) {
            sb.append('|');
            // Pipes are escaped and line breaks become spaces so that a cell cannot break the row
            // structure.
            rows.get(i).forEach(cell -> sb.append(' ').append(Objects.toString(cell, "").replace("|", "\\|").replace("\n", " ")).append(" |"));
            sb.append('\n');
            if (i == 0) {
                sb.append('|');
                rows.get(0).forEach(cell -> sb.append(" --- |"));
                sb.append('\n');
            }
        }
        return sb.toString().trim();
    }

    /**
     * A non-empty message from the type check is the failure reason and becomes a 40002 error.
     */
    private static void checkType(InputStream in, String types) throws IOException {
        String message = StreamHandleUtils.validFileType(in, types);
        if (StringUtils.isNotEmpty(message)) {
            throw paramError(message);
        }
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw paramError(...) and
     * the compiler sees that the branch ends.
     */
    private static KDBizException paramError(String message) {
        return new KDBizException(new ErrorCode(PARAM_ERROR, message));
    }
}
