/*
 * Runs the OCR service methods end to end against an in-memory data store, with sample files built
 * once in a shared temp folder. Most tests assert the code a call ends with: input and format
 * errors come first, and valid input reaches the license step. The LLM tests feed streamed answer
 * chunks into llmStreamResponseHandler and then check how the IE history and LLM history rows
 * change.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.*;
import static kd.ai.cvp.JobTestSupport.load;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import kd.ai.cvp.JobTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Service jobs as the host joins them; licensed ones end in the license refusal. */
class OcrServiceJobsTest {

    /**
     * Static, so one folder and one set of sample files serve every test in the class.
     */
    @TempDir
    static Path dir;
    static OcrServiceImpl service;
    static String png;

    @BeforeAll
    static void init() throws Exception {
        // The by-URL tests pass bare names like a.png and expect them to be found in this folder,
        // and missing.png to be reported as not existing.
        System.setProperty("attachment_path", dir.toString());
        // An 8x8 RGB image is the smallest valid PNG input the tests need.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("a.png").toFile());
        png = b64(Files.readAllBytes(dir.resolve("a.png")));
        try (PDDocument pdf = new PDDocument()) {
            // Three blank pages, so the PDF paths have more than one page to handle.
            for (int i = 0; i < 3; i++) pdf.addPage(new PDPage());
            pdf.save(dir.resolve("t.pdf").toFile());
        }
        Files.writeString(dir.resolve("notes.txt"), "text");
        // This header matches none of the StreamHandleUtils signatures, and neither does
        // notes.txt, so both count as unknown types.
        Files.write(dir.resolve("tool.exe"), new byte[]{'M', 'Z', (byte) 0x90, 0, 3, 0, 0, 0});
        // The docx holds a paragraph, a 2x2 table and a content-control block, giving the clause
        // and docx checks real Word content.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(dir.resolve("c.docx"))) {
            doc.createParagraph().createRun().setText("Pay in 30 days.");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("Item");
            table.getRow(1).getCell(1).setText("100");
            doc.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT().setStringValue("Locked clause");
            doc.write(out);
        }
        // Sets the handler that ai/aicc AiccService dispatches go to; a test that swaps it must
        // put this one back.
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new kd.bos.host.AiccServiceStandIn());
        service = new OcrServiceImpl();
    }

    @BeforeEach
    void seed() throws Exception {
        JobTestSupport.signInWithEmptyStore();
        // Two templates differ only by algoid; the draft one with an empty algoid is expected to
        // be refused as unpublished.
        load("{'cvp_template':[{'id':1001,'number':'CUSTOM-PUB','algoid':'a1'},{'id':1002,'number':'CUSTOM-DRAFT','algoid':''}]}");
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static JSONObject json(Object answer) {
        // Service methods answer with either a JSON string or a map, and both are turned into one
        // JSONObject.
        return answer instanceof String s ? JSON.parseObject(s) : new JSONObject((Map<String, Object>) answer);
    }

    static int code(Object answer) {
        return json(answer).getIntValue("errorCode");
    }

    static void expect(int code, String text, Object answer) {
        // The raw answer is the failure message, so a wrong code shows the full response.
        assertEquals(code, code(answer), String.valueOf(answer));
        // Matches a substring of description, so the wording around the checked text may change
        // freely.
        assertTrue(json(answer).getString("description").contains(text), String.valueOf(answer));
    }

    static DynamicObject row(String entity, String prop, Object value) {
        // An empty field list with one equality filter; null means no row matched.
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[]{new QFilter(prop, "=", value)});
    }

    @Test
    void templateOcrReachesLicenseAndRecordsTheCall() throws Exception {
        // Even a call that ends in an error writes exactly one call record, with that error code
        // and the entity it was made for.
        assertEquals(40004, code(service.distinguishOcrImage("cvp_template", "OPM-Invoice", png)));
        DynamicObject[] calls = BusinessDataServiceHelper.load("cvp_api_invoke_info", "", null);
        assertEquals(1, calls.length);
        assertEquals(40004, calls[0].getInt("errorcode"));
        assertEquals("cvp_template", calls[0].getString("callobjectid"));
        // A data-URI prefix in front of the base64 text is accepted for PDFs.
        String pdf = "data:application/pdf;base64," + b64(Files.readAllBytes(dir.resolve("t.pdf")));
        assertEquals(40004, code(service.distinguishOcrImage("cvp_template", "OPM-GeneralTablePreset", pdf)));
        assertEquals(40004, code(service.ocrImage("", "OPM-Invoice", png, "C")));
        assertEquals(40004, code(service.distinguishOcrImageWithParam("cvp_template", "CUSTOM-PUB", png, Map.of("k", "v"))));
    }

    @Test
    void templateOcrRefusesBadInput() throws Exception {
        // The declared text/plain type is refused before any content check.
        assertEquals(40002, code(service.distinguishOcrImage("cvp_template", "OPM-Invoice", "data:text/plain;base64,cGxhaW4=")));
        // The message lists the allowed types as jpg,jpeg,png,pdf, in the format validFileType
        // produces.
        expect(40002, "仅支持：jpg,jpeg,png,pdf", service.distinguishOcrImage("cvp_template", "OPM-Invoice", b64(Files.readAllBytes(dir.resolve("notes.txt")))));
        expect(40003, "不存在", service.distinguishOcrImage("cvp_template", "NO-SUCH", png));
        expect(40003, "未发布", service.distinguishOcrImage("cvp_template", "CUSTOM-DRAFT", png));
        // An empty entity or an empty template number is refused as an input error.
        assertEquals(40002, code(service.distinguishOcrImage("", "OPM-Invoice", png)));
        assertEquals(40002, code(service.distinguishOcrImage("cvp_template", "", png)));
    }

    @Test
    void ocrByUrlReadsTheAttachment() {
        assertEquals(40004, code(service.distinguishOcrByUrl("cvp_template", "OPM-Invoice", "a.png")));
        // A missing attachment gives 40002 here, unlike the docx path below, which gives 40000.
        expect(40002, "文件不存在", service.distinguishOcrByUrl("cvp_template", "OPM-Invoice", "missing.png"));
    }

    @Test
    void extractVariablesSiteChecksInputBeforeLicense() {
        assertEquals(40002, code(service.extractVariablesSite("")));
        // Plain text that is not JSON is refused as a bad format before any license work.
        expect(40002, "参数格式不正确", service.extractVariablesSite("abc"));
        assertEquals(40004, code(service.extractVariablesSite("{\"text\":\"buyer: ACME\"}")));
    }

    @Test
    void redClauseReadsTheDocxThenLicense() {
        String terms = "[{\"name\":\"pay\",\"content\":\"Pay in 30 days.\"}]";
        assertEquals(40004, code(service.getContractRedClauseAlter("c.docx", terms)));
        // A missing docx ends in 40000, not 40002.
        assertEquals(40000, code(service.getContractRedClauseAlter("missing.docx", terms)));
        // A real PDF under this call is refused because only docx is allowed.
        expect(40002, "仅支持：docx", service.getContractRedClauseAlter("t.pdf", terms));
        // An empty terms array counts as bad input.
        assertEquals(40002, code(service.getContractRedClauseAlter("c.docx", "[]")));
    }

    @Test
    @SuppressWarnings("deprecation")
    void complexDocExtractEveryFormEndsInLicense() {
        for (String r : List.of(service.complexDocExtractForOpanAPI("t.pdf", true, false, true, "md,html"),
                service.complexDocExtract(Map.of("bizTaskId", 123456L, "fileUrl", "t.pdf", "extractTable", "true"), Map.of()),
                service.complexDocExtract(Map.of("fileUrl", "t.pdf"), Map.of()))) {
            // All three forms, including the one without bizTaskId, stop with 40002 and the
            // license-failed text, not 40004 as the other services do.
            expect(40002, "许可校验不通过", r);
        }
        assertEquals(40002, code(service.complexDocExtract(Map.of(), Map.of())));
        // The executable header matches no known signature, so the message shows the type as
        // unknown.
        expect(40002, "文件类型（未知）不支持", service.complexDocExtract(Map.of("bizTaskId", "1", "fileUrl", "tool.exe"), Map.of()));
        // None of the refused calls left an extraction history row.
        assertEquals(0, BusinessDataServiceHelper.load("cvp_ctie_history", "", null).length);
    }

    @Test
    void quickDocDiffChecksBothFilesBeforeLicense() throws Exception {
        // A second docx is needed because both the base and compare files are type-checked.
        Files.copy(dir.resolve("c.docx"), dir.resolve("d.docx"));
        OcrQuickDocDiffServiceImpl diff = new OcrQuickDocDiffServiceImpl();
        assertEquals(40004, code(diff.quickDocDiff(Map.of("baseUrl", "c.docx", "compareUrl", "d.docx"))));
        // A PDF as the base file is refused with a message that names the template document.
        expect(40002, "模板文档", diff.quickDocDiff(Map.of("baseUrl", "t.pdf", "compareUrl", "d.docx")));
        // A missing compareUrl is an input error.
        assertEquals(40002, code(diff.quickDocDiff(Map.of("baseUrl", "c.docx"))));
    }

    void seedLlm(String ieStatus) throws Exception {
        // Builds one plan with two plain fields (buyer to cf1, amount to cf2) and two fields of
        // table t1 named T1 (goods to tf1, qty to tf2). It also links IE task T1 to a first-pass
        // LLM task L1 that is running; ieStatus sets the IE task's own state.
        load("{'cvp_ie_mouldplan':[{'id':2,'number':'P2','status':'C','usellmextract':true,'llmentryentity':["
                + "{'seq':1,'llmextractfield':'buyer','llmextractnum':'cf1'},{'seq':2,'llmextractfield':'amount','llmextractnum':'cf2'},"
                + "{'seq':3,'llmextractfield':'goods','llmextractnum':'tf1','llmtabnum':'t1','llmtabname':'T1'},"
                + "{'seq':4,'llmextractfield':'qty','llmextractnum':'tf2','llmtabnum':'t1','llmtabname':'T1'}]}],"
                + "'cvp_ie_history':[{'id':2001,'taskid':'T1','iemould':2,'docstr_tag':'buyer: ACME','callback':'{}','llmtaskid':'L1','extractstatus':'" + ieStatus + "'}],"
                + "'cvp_ie_llm_history':[{'id':3001,'llmtaskid':'L1','iehistory':2001,'ieplan':2,'firstextract':true,'requesttask':true,'extractstatus':'running'}]}");
    }

    static void stream(String id, String... contents) {
        for (String c : contents) {
            // Each piece is wrapped like a streamed chat chunk, with the text at
            // choices[0].delta.content behind a "data: " prefix.
            String chunk = "data: " + JSON.toJSONString(Map.of("choices", List.of(Map.of("delta", Map.of("content", c)))));
            service.llmStreamResponseHandler(List.of(Map.of("id", id, "status", "running", "errorCode", "0", "result", chunk)));
        }
        // A success message with data: [DONE] ends the stream.
        service.llmStreamResponseHandler(List.of(Map.of("id", id, "status", "success", "errorCode", "0", "result", "data: [DONE]")));
    }

    @Test
    void llmAnswerIsStoredAndFinishesTheTask() throws Exception {
        // Each pair is the IE state before the answer and the expected state after it: running
        // becomes llm_suc, while extract_suc becomes success.
        for (String[] states : new String[][]{{"running", "llm_suc"}, {"extract_suc", "success"}}) {
            // Cleared each round because seedLlm reuses fixed ids.
            DataStore.clear();
            seedLlm(states[0]);
            // The JSON is split across two chunks, so the handler must join them before parsing.
            stream("L1", "{\"非表格字段\": {\"buyer\": \"ACME\", \"amount\": \"10\"}, ",
                    "\"表格字段\": {\"T1\": [{\"goods\": \"nut\", \"qty\": \"2\"}]}}");
            JSONObject stored = JSON.parseObject(row("cvp_ie_llm_history", "llmtaskid", "L1").getString("llmresult_tag"));
            // Field names in the answer are stored under their numbers, e.g. buyer becomes cf1
            // with the text ACME.
            assertEquals("ACME", stored.getJSONObject("llmInfo").getJSONArray("cf1").getJSONObject(0).getString("text"));
            assertEquals("10", stored.getJSONObject("llmInfo").getJSONArray("cf2").getJSONObject(0).getString("text"));
            JSONObject line = stored.getJSONObject("llmTableInfo").getJSONArray("t1").getJSONObject(0);
            // Table rows are keyed by table number t1, and each cell is keyed by field number.
            assertEquals("nut/2", line.getJSONObject("tf1").getString("text") + "/" + line.getJSONObject("tf2").getString("text"));
            assertEquals(states[1], row("cvp_ie_history", "taskid", "T1").getString("extractstatus"));
            JSONObject data = JSON.parseObject(service.queryTieTaskResult("T1")).getJSONObject("data");
            assertEquals(states[1], data.getString("status"));
            // The task query returns the same stored LLM result and the same state as the row.
            assertEquals(stored, data.getJSONObject("llmResult"));
        }
    }

    @Test
    void missingCommonFieldStartsASecondExtraction() throws Exception {
        seedLlm("running");
        // The answer omits amount, one of the two plain fields, and that triggers another
        // extraction.
        stream("L1", "{\"非表格字段\": {\"buyer\": \"ACME\"}, \"表格字段\": {}}");
        // firstextract false identifies the row created for the second extraction.
        DynamicObject second = row("cvp_ie_llm_history", "firstextract", false);
        assertEquals("running", second.getString("extractstatus"));
        DynamicObject history = row("cvp_ie_history", "taskid", "T1");
        // The IE task now points at the new LLM task instead of L1 and stays running.
        assertEquals(second.getString("llmtaskid"), history.getString("llmtaskid"));
        assertNotEquals("L1", history.getString("llmtaskid"));
        assertEquals("running", history.getString("extractstatus"));
    }

    /** Cancels the IE task while the second extraction is being created. */
    public static class CancellingAicc {
        /**
         * Sets the IE task to cancel as a side effect, then reports success with new task id L2.
         */
        public Map<String, String> asyncService(Map<String, String> callback, String serviceNumber, String requestJson) {
            DynamicObject history = row("cvp_ie_history", "taskid", "T1");
            history.set("extractstatus", "cancel");
            SaveServiceHelper.update(history);
            return Map.of("errorCode", "0", "id", "L2");
        }
    }

    @Test
    void taskCancelledDuringTheAnswerStaysCancelled() throws Exception {
        seedLlm("running");
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new CancellingAicc());
        try {
            stream("L1", "{\"非表格字段\": {\"buyer\": \"ACME\"}, \"表格字段\": {}}");
        } finally {
            // Restores the usual handler because the registration outlives this test.
            DispatchServiceHelper.register("ai", "aicc", "AiccService", new kd.bos.host.AiccServiceStandIn());
        }
        DynamicObject history = row("cvp_ie_history", "taskid", "T1");
        // A cancel written during the follow-up request is not overwritten, though the new task id
        // L2 is still recorded.
        assertEquals("cancel", history.getString("extractstatus"));
        assertEquals("L2", history.getString("llmtaskid"));
    }

    @Test
    void errorAnswerMarksBothRecordsError() throws Exception {
        seedLlm("running");
        // A failed status with a nonzero code marks both the IE row and the LLM row as error.
        service.llmStreamResponseHandler(List.of(Map.of("id", "L1", "status", "failed", "errorCode", "500", "message", "down")));
        assertEquals("error", row("cvp_ie_history", "taskid", "T1").getString("extractstatus"));
        assertEquals("error", row("cvp_ie_llm_history", "llmtaskid", "L1").getString("extractstatus"));
    }

    @Test
    void complexResultAsMdOrHtml() throws Exception {
        // After load swaps single quotes for double quotes, each escaped quote here becomes an
        // escaped double quote inside the stored text, so layoutdata_tag is itself a JSON array.
        String layout = "[{\\'type\\':\\'text\\',\\'text\\':\\'Report\\'},{\\'type\\':\\'table\\',\\'rows\\':[[\\'a\\',\\'b\\'],[\\'1\\',\\'2\\']]}]";
        String page = "[{\\'pageNum\\':1,\\'width\\':595,\\'height\\':842}]";
        // Task 5001 asks for markdown and has page info; task 5002 asks for HTML and has none.
        load("{'cvp_ctie_history':[{'id':1,'taskid':'5001','docname':'r.pdf','extractstatus':'success','tableoutputtype':'md',"
                + "'layoutdata_tag':'" + layout + "','pageinfo_tag':'" + page + "'},{'id':2,'taskid':'5002','docname':'r.pdf',"
                + "'extractstatus':'success','tableoutputtype':'html','layoutdata_tag':'" + layout + "'}]}");
        JSONObject md = JSON.parseObject(service.queryComplexDocExtractInfo("5001")).getJSONObject("data");
        // Text blocks and tables are joined by a blank line; the markdown table has a header row
        // and a --- separator.
        assertEquals("Report\n\n| a | b |\n| --- | --- |\n| 1 | 2 |", md.getString("docContent"));
        assertEquals(842, md.getJSONArray("pageInfo").getJSONObject(0).getIntValue("height"));
        JSONObject html = JSON.parseObject(service.queryComplexDocExtractInfo("5002")).getJSONObject("data");
        assertEquals("Report\n\n<table><tr><td>a</td><td>b</td></tr><tr><td>1</td><td>2</td></tr></table>", html.getString("docContent"));
        // An unknown task id is an input error.
        assertEquals(40002, code(service.queryComplexDocExtractInfo("none")));
    }
}
