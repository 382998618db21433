package kd.ai.cvp.task;

import static org.junit.jupiter.api.Assertions.*;
import static kd.ai.cvp.JobTestSupport.load;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import kd.ai.cvp.JobTestSupport;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IE / TDA task creation and queries, and the complex-extraction result puller, through OcrServiceImpl. */
class TaskFlowsTest {

    @TempDir
    static Path dir;
    static OcrServiceImpl service;

    @BeforeAll
    static void init() throws Exception {
        System.setProperty("attachment_path", dir.toString());
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(dir.resolve("a.pdf").toFile());
        }
        service = new OcrServiceImpl();
    }

    @BeforeEach
    void seed() throws Exception {
        JobTestSupport.signInWithEmptyStore();
        load("{'cvp_ie_mouldplan':[{'id':11,'number':'ie1','status':'C','businessconfig':'A'},{'id':12,'number':'ie2','status':'A'}],"
                + "'cvp_tda_plan':[{'id':21,'number':'tda1','status':'C'},{'id':22,'number':'tda2','status':'A'}]}");
    }

    static int code(String json) {
        return JSON.parseObject(json).getIntValue("errorCode");
    }

    static DynamicObject row(String entity, String taskId) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    @Test
    void createTieTaskChecksPlanPagesAndLicence() {
        assertEquals(40004, code(service.createTieTask("a.pdf", "", "ie1", "bill", "1")));
        assertEquals(40004, code(service.createTieTask4OpenAPI("/a.pdf", "1,1", "ie1")));
        assertEquals(40002, code(service.createTieTask("a.pdf", "", "none", "bill", "1")));
        assertEquals(40002, code(service.createTieTask4OpenAPI("a.pdf", "", "ie2")));
        assertEquals(40002, code(service.createTieTask("a.pdf", "1,x", "ie1", "bill", "1")));
        assertEquals(40002, code(service.createTieTask4OpenAPI("a.pdf", "0", "ie1")));
        assertEquals(0, BusinessDataServiceHelper.load("cvp_ie_history", "", null).length);
        JSONObject v2 = JSON.parseObject(service.createTieTaskV2("a.pdf", "", "ie1", null, null));
        assertEquals(42000, v2.getIntValue("errorCode"));
        assertTrue(v2.getString("description").contains("许可"));
    }

    @Test
    void queryTieTaskResultGivesStatusProgressAndCurrentLlmResult() throws Exception {
        load("{'cvp_ie_history':[{'id':1,'taskid':'t1','extractstatus':'llm_suc','progressinfo':'大模型提取完成','llmtaskid':'L2'},"
                + "{'id':2,'taskid':'t2','extractstatus':'running','progressinfo':'文件传输中...'}],"
                + "'cvp_ie_llm_history':[{'id':3,'llmtaskid':'L1','llmresult_tag':'{\\'llmInfo\\':{}}'},"
                + "{'id':4,'llmtaskid':'L2','llmresult_tag':'{\\'llmInfo\\':{\\'甲方\\':[{\\'text\\':\\'某公司\\'}]}}'}]}");
        JSONObject r = JSON.parseObject(service.queryTieTaskResult("t1"));
        assertEquals(0, r.getIntValue("errorCode"));
        JSONObject data = r.getJSONObject("data");
        assertEquals("t1", data.getString("taskId"));
        assertEquals("llm_suc", data.getString("status"));
        assertEquals("大模型提取完成", data.getString("progress"));
        assertEquals("某公司", data.getJSONObject("llmResult").getJSONObject("llmInfo").getJSONArray("甲方").getJSONObject(0).getString("text"));
        JSONObject running = JSON.parseObject(service.queryTieTaskResult("t2")).getJSONObject("data");
        assertTrue(running.containsKey("llmResult"));
        assertNull(running.get("llmResult"));
        assertEquals(40002, code(service.queryTieTaskResult("none")));
        assertEquals(40002, code(service.queryTieTaskResult("")));
    }

    @Test
    void tdaTaskCreationAndQuery() throws Exception {
        assertEquals(40004, code(service.createTdaTask("a.pdf", "a.pdf", "tda1", "1")));
        assertEquals(40002, code(service.createTdaTask("a.pdf", "a.pdf", "none", "1")));
        assertEquals(40002, code(service.createTdaTask("a.pdf", "a.pdf", "tda2", "1")));
        load("{'cvp_tda_history':[{'id':5,'taskid':'d1','extractstatus':'success','progressinfo':'对比完成','result_tag':'{\\'diffs\\':[1,2]}'}]}");
        JSONObject data = JSON.parseObject(service.queryTdaTaskResult("d1")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("对比完成", data.getString("progress"));
        assertEquals(2, data.getJSONObject("result").getJSONArray("diffs").size());
        assertEquals(40002, code(service.queryTdaTaskResult("none")));
    }

    @Test
    void pullerKeepsRowWhenAlgoIsDownAndStoresFinalState() throws Exception {
        load("{'cvp_ctie_history':[{'id':31,'taskid':'c1','docname':'a.pdf','extractstatus':'running',"
                + "'progressinfo':'文件传输中...','tableoutputtype':'json'}]}");
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("algo_server_url", "http://127.0.0.1:" + closedPort);
        assertEquals("running", JSON.parseObject(service.queryComplexDocExtractInfo("c1")).getJSONObject("data").getString("status"));
        Thread.sleep(1000);
        DynamicObject unchanged = row("cvp_ctie_history", "c1");
        assertEquals("running", unchanged.getString("extractstatus"));
        assertEquals("文件传输中...", unchanged.getString("progressinfo"));
        assertNull(unchanged.get("layoutdata_tag"));

        AtomicReference<String> asked = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vrsp/complexTie/queryTask", ex -> {
            asked.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{'errorCode':0,'data':{'status':'success','progress':'提取完成',"
                    + "'layoutData':[{'pageNum':1,'type':'text','text':'hello'}],'pageInfo':[{'pageNum':1,'width':595,'height':842}]}}")
                    .replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            System.setProperty("algo_server_url", "http://127.0.0.1:" + server.getAddress().getPort());
            JSONObject data = null;
            for (int i = 0; i < 50 && (data == null || !"success".equals(data.getString("status"))); i++) {
                data = JSON.parseObject(service.queryComplexDocExtractInfo("c1")).getJSONObject("data");
                Thread.sleep(200);
            }
            assertEquals("success", data.getString("status"));
            assertEquals("提取完成", data.getString("progress"));
            assertTrue(data.getString("docContent").contains("hello"));
            assertEquals(842, data.getJSONArray("pageInfo").getJSONObject(0).getIntValue("height"));
            assertEquals("taskId=c1", asked.get());
            assertTrue(row("cvp_ctie_history", "c1").getString("layoutdata_tag").contains("hello"));
        } finally {
            server.stop(0);
            System.clearProperty("algo_server_url");
        }
    }
}
