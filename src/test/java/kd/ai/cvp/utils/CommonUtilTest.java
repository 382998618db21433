/*
 * Exercises CommonUtil and OcrHttpClientUtils against a local HttpServer: building form, multipart
 * and JSON request entities, posting with trace ids, calling the algorithm, building LLM prompt
 * parameters and tasks, dispatching callbacks, and checking uploaded files by type, size and page
 * count. The server answers any /ocr/preset/ path with a fixed algorithm result and echoes other
 * request bodies after "echo:", with status 500 for /fail. It records each request's traceId
 * header so tests can check the header is passed on.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonUtilTest {

    static HttpServer server;
    /**
     * traceId header of each request in arrival order; tests read the last entry right after a
     * call returns.
     */
    static final List<String> traceIds = new ArrayList<>();
    /**
     * Arguments received by onDone, one array per call.
     */
    static final List<Object[]> callbacks = new ArrayList<>();

    public static class CallbackService {
        public void onDone(String taskId, String status, String progress) {
            callbacks.add(new Object[]{taskId, status, progress});
        }
        /**
         * Always throws, so doCallBack can be checked with a callback that fails.
         */
        public void onFail(String taskId, String status, String progress) {
            throw new IllegalStateException("callback down");
        }
    }

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            traceIds.add(ex.getRequestHeaders().getFirst("traceId"));
            String path = ex.getRequestURI().getPath(), req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (path.startsWith("/ocr/preset/") ? "{\"requestId\":\"r1\",\"errorCode\":0,\"data\":[1]}" : "echo:" + req).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Set once for the class; the relative paths the utilities post to resolve against this
        // server.
        System.setProperty("algo_server_url", "http://127.0.0.1:" + server.getAddress().getPort());
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new kd.bos.host.AiccServiceStandIn());
        DispatchServiceHelper.register("ai", "cbtest", "CallbackService", new CallbackService());
    }

    @AfterAll
    static void stop() { server.stop(0); }

    @Test
    void requestEntities() throws IOException {
        // The form value is URL-encoded, so '+' becomes %2B.
        assertEquals("imageData=a%2Bb", EntityUtils.toString(CommonUtil.getHttpEntity("a+b", "imageData")));

        InputStream image = new BufferedInputStream(new ByteArrayInputStream("IMG".getBytes()));
        // A stream becomes a multipart part named by the given field, with file name file.jpg as
        // the body check asserts.
        HttpEntity multipart = CommonUtil.getHttpEntity(image, "file");
        // The stream is closed before writeTo, yet the body must still contain IMG.
        image.close();
        assertTrue(multipart.getContentType().getValue().startsWith("multipart/form-data"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        multipart.writeTo(out);
        String body = out.toString(StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"file\"") && body.contains("filename=\"file.jpg\"") && body.contains("IMG"));

        // Saves a template whose algoid must then be sent as algoId when getHttpEntity is given
        // the template number.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        template.set("id", DB.genLongId("cvp_template"));
        template.set("number", "UT-CUSTOM");
        template.set("algoid", "algo-42");
        SaveServiceHelper.save(new DynamicObject[]{template});
        HttpEntity json = CommonUtil.getHttpEntity("QUJD", "imageBase64", "UT-CUSTOM");
        assertTrue(json.getContentType().getValue().startsWith("application/json"));
        Map<?, ?> sent = JSON.parseObject(EntityUtils.toString(json), Map.class);
        // The JSON body holds exactly the value under the given key plus algoId.
        assertEquals(Map.of("imageBase64", "QUJD", "algoId", "algo-42"), sent);

        // addBizParam turns map entries into name/value pairs; the single key k comes back as the
        // first name.
        assertEquals("k", CommonUtil.addBizParam(Map.of("k", "v")).get(0).getName());
    }

    @Test
    void httpCallsAndRequestAlgo() throws IOException {
        // The traceId variant sends T-9 as the traceId header, and the reply is the echo of the
        // form body x=1.
        assertEquals("echo:x=1", OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/echo", CommonUtil.getHttpEntity("1", "x"), "T-9"));
        assertEquals("T-9", traceIds.get(traceIds.size() - 1));
        // A 500 reply surfaces as an IOException whose message includes the status code.
        IOException e = assertThrows(IOException.class,
                () -> OcrHttpClientUtils.kdCloudHttpClientPost("/fail", CommonUtil.getHttpEntity("1", "x")));
        assertTrue(e.getMessage().contains("500"));

        // The reply carries requestId r1, which the server sends only for /ocr/preset/ paths, so
        // OPM-Passport leads there; T-10 is passed on as the trace header.
        AlgoResultData result = CommonUtil.requestAlgo("OPM-Passport", "T-10", CommonUtil.getHttpEntity("1", "imageData"), 2);
        assertEquals(0, result.getErrorCode());
        assertEquals("r1", result.getRequestId());
        assertEquals("T-10", traceIds.get(traceIds.size() - 1));
    }

    @Test
    void tableOutputTypes() {
        // the requested table output types: known ones kept in order, json when none is known
        assertEquals("md,html", TableOutputTypeEnum.getOutputType("md,xls,html"));
        // The literal string "null" counts as no known type and falls back to json.
        assertEquals("json", TableOutputTypeEnum.getOutputType("null"));
    }

    @Test
    void llmTaskAndCallback() {
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        field.set("llmextractfield", "金额");
        field.set("llmexdescription", "合同总金额");
        field.set("llmoutput", "数字");
        field.set("llmtabname", "明细");
        // Each field's description and output rule follow the quoted labels checked below, and the
        // table name is included.
        String params = CommonUtil.buildCommonParams(List.of(field));
        assertTrue(params.contains("金额") && params.contains("“描述与提取要求”：合同总金额")
                && params.contains("“输出结果要求”：数字") && params.contains("明细"));
        // A 120000-character document must still yield a non-empty task id.
        String taskId = CommonUtil.createLLMTask(Map.of("docWord", "x".repeat(120000), "docDescription", "合同", "fieldParam", params));
        assertFalse(taskId == null || taskId.isEmpty());

        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
        history.set("taskid", "9");
        history.set("extractstatus", "success");
        history.set("progressinfo", "done");
        history.set("callback", "{\"bizCloudId\":\"ai\",\"bizAppId\":\"cbtest\",\"bizCallBackService\":\"CallbackService\",\"bizCallBackMethod\":\"onDone\"}");
        // Dispatches to the service and method named in the callback JSON, passing the row's
        // taskid, status and progress.
        CommonUtil.doCallBack(history);
        assertArrayEquals(new Object[]{"9", "success", "done"}, callbacks.get(callbacks.size() - 1));
        history.set("callback", history.getString("callback").replace("onDone", "onFail"));
        // A callback that throws must not escape doCallBack.
        assertDoesNotThrow(() -> CommonUtil.doCallBack(history));
    }

    @Test
    void fileValid() throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(pdf);
        }
        String pdfId = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(pdf.toByteArray()));
        // A three-page PDF under a 1 MB limit and a five-page cap passes, and file id 7 is carried
        // into the result.
        AlgoPageNumAndFileIdVO vo = CommonUtil.fileValid(pdfId, "a.pdf", 7L, "pdf,png", 1 << 20, 5);
        assertEquals(3, vo.getPageNum());
        assertEquals(7L, vo.getFileId());
        // The same file fails against a two-page cap, and the next call fails against a ten-byte
        // size limit.
        assertParamError(() -> CommonUtil.fileValid(pdfId, "a.pdf", null, "pdf", 1 << 20, 2));
        assertParamError(() -> CommonUtil.fileValid(pdfId, "a.pdf", null, "pdf", 10, 5));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String pngId = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(png.toByteArray()));
        // An image counts as one page.
        assertEquals(1, CommonUtil.fileValid(pngId, "a.png", null, "pdf,png", 1 << 20, 5).getPageNum());
        // The PNG is refused when only pdf is allowed, and validFileType and validOrGetPdfNum
        // refuse it as well.
        assertParamError(() -> CommonUtil.fileValid(pngId, "a.png", null, "pdf", 1 << 20, 5));
        assertParamError(() -> CommonUtil.validFileType(pngId, "pdf"));
        assertParamError(() -> CommonUtil.validOrGetPdfNum(new ByteArrayInputStream(png.toByteArray())));
        LocalTempFileCache.batchRemove(List.of(pdfId, pngId));
    }

    private static void assertParamError(org.junit.jupiter.api.function.Executable call) {
        // Passes only for a KDBizException whose error code is 40002.
        assertEquals("40002", assertThrows(KDBizException.class, call).getErrorCode().getCode());
    }
}
