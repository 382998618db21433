/*
 * Drives task creation, result queries and the background result pullers of OcrServiceImpl against
 * an in-process HttpServer that plays the algorithm service. Before each test the store and plan
 * rows are reseeded, algo_server_url is pointed at the local server, and the shared answers, asked
 * and callbacks collections are cleared; tests then script replies per task id. The server logs
 * each request path and task id in asked, and CallbackService logs every completion callback, so
 * tests can assert stored rows and the order of outside calls together. Polling loops wait for
 * work done on other threads.
 */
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
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kd.ai.cvp.JobTestSupport;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IE / TDA task creation and queries, and the result pullers, through OcrServiceImpl against a local algorithm. */
class TaskFlowsTest {

    @TempDir
    static Path dir;
    static OcrServiceImpl service;
    static HttpServer algo;
    /** The algorithm's answers by task id, given in turn; the last one repeats. */
    static final Map<String, Deque<String>> answers = new ConcurrentHashMap<>();
    /**
     * One "path taskId" entry per request the server receives; copy-on-write because the server
     * thread appends while test threads read.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Each entry is "taskId:status:progress" as received by CallbackService.done, so callback
     * order is checked with one List equality.
     */
    static final List<String> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Registered under cloud "ai" and app "cbtest" in init; the CALLBACK JSON names this service
     * and its done method, so task rows carrying it report completion here.
     */
    public static class CallbackService {
        public void done(String taskId, String status, String progress) {
            callbacks.add(taskId + ":" + status + ":" + progress);
        }
    }

    /**
     * Registered over the aicc service in one test so that starting an LLM task is refused; the
     * message it returns becomes the task's progress text, as the i3 case asserts.
     */
    public static class RefusingAicc {
        public Map<String, String> asyncService(Map<String, String> callback, String serviceNumber, String requestJson) {
            return Map.of("errorCode", "aicc.100001", "message", "额度不足");
        }
    }

    @BeforeAll
    static void init() throws Exception {
        // Points attachment lookup at the temp directory, where a one-page a.pdf is written so the
        // create-task calls find a real file.
        System.setProperty("attachment_path", dir.toString());
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(dir.resolve("a.pdf").toFile());
        }
        service = new OcrServiceImpl();
        algo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        algo.createContext("/", ex -> {
            // Expects a form body "taskId=<id>" and strips that prefix to get the id.
            String taskId = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).substring("taskId=".length());
            asked.add(ex.getRequestURI().getPath() + " " + taskId);
            // Task ids with no script get a fresh queue holding "{}".
            Deque<String> queue = answers.getOrDefault(taskId, new ArrayDeque<>(List.of("{}")));
            // Polls while more than one reply remains, then only peeks, so the last scripted reply
            // repeats for every later request. With two bodies for c2, the first request gets
            // running and the second and all later ones get success. Single quotes become double
            // quotes so scripts need no escaping.
            byte[] body = (queue.size() > 1 ? queue.poll() : queue.peek()).replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        algo.start();
        DispatchServiceHelper.register("ai", "cbtest", "CallbackService", new CallbackService());
    }

    @AfterAll
    static void stop() {
        algo.stop(0);
        // algo_server_url is set per test in seed and changed inside one test, so it is cleared
        // only once all tests are done.
        System.clearProperty("algo_server_url");
    }

    @BeforeEach
    void seed() throws Exception {
        JobTestSupport.signInWithEmptyStore();
        // Reset before each test because the puller test points it at a closed port partway
        // through.
        System.setProperty("algo_server_url", "http://127.0.0.1:" + algo.getAddress().getPort());
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new kd.bos.host.AiccServiceStandIn());
        answers.clear();
        asked.clear();
        callbacks.clear();
        // ie1 and tda1 have status C while ie2 and tda2 have status A; the creation tests expect
        // 40002 only for the status A plans.
        load("{'cvp_ie_mouldplan':[{'id':11,'number':'ie1','status':'C','businessconfig':'A'},{'id':12,'number':'ie2','status':'A'}],"
                + "'cvp_tda_plan':[{'id':21,'number':'tda1','status':'C'},{'id':22,'number':'tda2','status':'A'}]}");
    }

    static int code(String json) {
        return JSON.parseObject(json).getIntValue("errorCode");
    }

    static DynamicObject row(String entity, String taskId) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    static void answer(String taskId, String... bodies) {
        answers.put(taskId, new ArrayDeque<>(Arrays.asList(bodies)));
    }

    /**
     * Polls every 100 ms for at most 100 tries, about ten seconds, then asserts once more so a
     * timeout fails with the condition still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Callback JSON stored as a string field, escaped twice (once for the Java literal, once
     * inside the single-quoted seed JSON), naming CallbackService.done under ai/cbtest.
     */
    static final String CALLBACK = "'callback':'{\\'bizCloudId\\':\\'ai\\',\\'bizAppId\\':\\'cbtest\\',"
            + "\\'bizCallBackService\\':\\'CallbackService\\',\\'bizCallBackMethod\\':\\'done\\'}'";

    @Test
    void createTieTaskChecksPlanPagesAndLicense() {
        // createTieTask on ie1 is expected to give 40004, while the OpenAPI variant gives 40002
        // for the status A plan ie2 and for a page argument of "0".
        assertEquals(40004, code(service.createTieTask("a.pdf", "", "ie1", "bill", "1")));
        assertEquals(40002, code(service.createTieTask4OpenAPI("a.pdf", "", "ie2")));
        assertEquals(40002, code(service.createTieTask4OpenAPI("a.pdf", "0", "ie1")));
        // None of the refused calls may leave a cvp_ie_history row behind.
        assertEquals(0, BusinessDataServiceHelper.load("cvp_ie_history", "", null).length);
        // createTieTaskV2 on the same plan ends in 42000, with the 许可 text in its description.
        JSONObject v2 = JSON.parseObject(service.createTieTaskV2("a.pdf", "", "ie1", null, null));
        assertEquals(42000, v2.getIntValue("errorCode"));
        assertTrue(v2.getString("description").contains("许可"));
    }

    @Test
    void queryTieTaskResultGivesStatusProgressAndCurrentLlmResult() throws Exception {
        // t1 points at LLM task L2 while L1 is a second row; the expected llmResult is L2's tag,
        // so the query must follow the history row's llmtaskid.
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
        // A task with no llmtaskid still carries the llmResult key, with a null value.
        assertTrue(running.containsKey("llmResult"));
        assertNull(running.get("llmResult"));
        assertEquals(40002, code(service.queryTieTaskResult("")));
    }

    @Test
    void tdaTaskCreationAndQuery() throws Exception {
        assertEquals(40004, code(service.createTdaTask("a.pdf", "a.pdf", "tda1", "1")));
        assertEquals(40002, code(service.createTdaTask("a.pdf", "a.pdf", "tda2", "1")));
        // result_tag is stored as a JSON string and comes back parsed as the result object, so
        // diffs has two elements.
        load("{'cvp_tda_history':[{'id':5,'taskid':'d1','extractstatus':'success','progressinfo':'对比完成','result_tag':'{\\'diffs\\':[1,2]}'}]}");
        JSONObject data = JSON.parseObject(service.queryTdaTaskResult("d1")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("对比完成", data.getString("progress"));
        assertEquals(2, data.getJSONObject("result").getJSONArray("diffs").size());
        // An unknown TDA task id gives 40002, as an empty id does for IE queries.
        assertEquals(40002, code(service.queryTdaTaskResult("none")));
    }

    @Test
    void pullerKeepsRowWhenAlgoIsDownAndStoresFinalState() throws Exception {
        load("{'cvp_ctie_history':[{'id':31,'taskid':'c1','docname':'a.pdf','extractstatus':'running',"
                + "'progressinfo':'文件传输中...','tableoutputtype':'json'}]}");
        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a local port expected to refuse
        // connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("algo_server_url", "http://127.0.0.1:" + closedPort);
        // The query answers at once from the stored row, giving running while the algorithm cannot
        // be reached.
        assertEquals("running", JSON.parseObject(service.queryComplexDocExtractInfo("c1")).getJSONObject("data").getString("status"));
        // Gives the background pull time to fail; the row must keep its status and progress and
        // gain no layoutdata_tag.
        Thread.sleep(1000);
        DynamicObject unchanged = row("cvp_ctie_history", "c1");
        assertEquals("running", unchanged.getString("extractstatus"));
        assertEquals("文件传输中...", unchanged.getString("progressinfo"));
        assertNull(unchanged.get("layoutdata_tag"));

        answer("c1", "{'errorCode':0,'data':{'status':'success','progress':'提取完成',"
                + "'layoutData':[{'pageNum':1,'type':'text','text':'hello'}],'pageInfo':[{'pageNum':1,'width':595,'height':842}]}}");
        System.setProperty("algo_server_url", "http://127.0.0.1:" + algo.getAddress().getPort());
        JSONObject data = null;
        // Queries up to 50 times, 200 ms apart, because the success state is stored by a pull that
        // runs after a query triggers it.
        for (int i = 0; i < 50 && (data == null || !"success".equals(data.getString("status"))); i++) {
            data = JSON.parseObject(service.queryComplexDocExtractInfo("c1")).getJSONObject("data");
            Thread.sleep(200);
        }
        assertEquals("success", data.getString("status"));
        assertEquals("提取完成", data.getString("progress"));
        // docContent is built from layoutData, so the single text block's "hello" must appear in
        // it.
        assertTrue(data.getString("docContent").contains("hello"));
        assertEquals(842, data.getJSONArray("pageInfo").getJSONObject(0).getIntValue("height"));
        // The first request the local server saw is the complex-document query path for c1.
        assertEquals("/vrsp/complexTie/queryTask c1", asked.get(0));
        assertTrue(row("cvp_ctie_history", "c1").getString("layoutdata_tag").contains("hello"));
    }

    @Test
    void complexDocLoopFinishesRunningTasksWithoutQuery() throws Exception {
        // No query is made here; executeQuery alone must drive both running tasks to an end.
        load("{'cvp_ctie_history':[{'id':32,'taskid':'c2','extractstatus':'running'," + CALLBACK + "},"
                + "{'id':33,'taskid':'c3','extractstatus':'running'," + CALLBACK + "}]}");
        answer("c2", "{'errorCode':0,'data':{'status':'running','progress':'50%'}}",
                "{'errorCode':0,'data':{'status':'success','progress':'提取完成','layoutData':[{'pageNum':1,'type':'text','text':'hi'}]}}");
        // An error reply must end c3 with status error and its description as progress.
        answer("c3", "{'errorCode':50001,'description':'文件无法解析'}");
        CtiePullResultServiceNew.executeQuery(RequestContext.get());
        await(() -> callbacks.size() == 2);
        // c3 calls back first because one request ends it, while c2 needs two (running, then
        // success), three requests in all.
        assertEquals(List.of("c3:error:文件无法解析", "c2:success:提取完成"), callbacks);
        assertEquals(3, asked.size());
        assertTrue(row("cvp_ctie_history", "c2").getString("layoutdata_tag").contains("hi"));
    }

    @Test
    void ieOnLlmPlanStartsFirstLlmTaskFromPullAndEndsAfterStream() throws Exception {
        // Plan ie3 uses LLM extraction with one field, cf1, labelled 甲方; history row i1 refers to
        // plan 13 and has an empty callback.
        load("{'cvp_ie_mouldplan':[{'id':13,'number':'ie3','status':'C','usellmextract':true,'docdescrip':'合同',"
                + "'llmentryentity':[{'seq':1,'llmextractfield':'甲方','llmextractnum':'cf1'}]}],"
                + "'cvp_ie_history':[{'id':41,'taskid':'i1','iemould':13,'extractstatus':'running','istest':false,'callback':'{}'}]}");
        // The first pull reply is still running but already carries docStr and layoutData, which
        // must be enough to start the first LLM task; the second reply finishes the algorithm
        // side.
        answer("i1", "{'errorCode':0,'data':{'status':'running','progress':'识别中','docStr':'甲方：某公司',"
                        + "'layoutData':[{'pageNum':1,'type':'text','text':'甲方：某公司'}],'pageInfo':[{'pageNum':1}]}}",
                "{'errorCode':0,'data':{'status':'success','progress':'提取完成','result':{'c1':[{'text':'某公司'}]}}}");
        assertEquals("running", JSON.parseObject(service.queryTieTaskResult("i1")).getJSONObject("data").getString("status"));
        DynamicObject ie = row("cvp_ie_history", "i1");
        assertEquals("甲方：某公司", ie.getString("docstr_tag"));
        DynamicObject llm = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "",
                new QFilter[]{new QFilter("llmtaskid", "=", ie.getString("llmtaskid"))});
        // The LLM row created from the pull is marked as the first extraction and as a requested
        // task, and stores the layout data.
        assertTrue(llm.getBoolean("firstextract") && llm.getBoolean("requesttask"));
        assertEquals("running", llm.getString("extractstatus"));
        assertTrue(llm.getString("layoutdata_tag").contains("某公司"));

        // Builds a server-sent-events style "data: {...}" line whose delta content is the model's
        // JSON answer, keyed by the field's label.
        String chunk = "data: " + JSON.toJSONString(Map.of("choices", List.of(Map.of("delta", Map.of("content", "{\"非表格字段\": {\"甲方\": \"某公司\"}}")))));
        service.llmStreamResponseHandler(List.of(Map.of("id", llm.getString("llmtaskid"), "status", "running", "errorCode", "0", "result", chunk)));
        // The "[DONE]" line with status success closes the stream and must move the IE row to
        // llm_suc.
        service.llmStreamResponseHandler(List.of(Map.of("id", llm.getString("llmtaskid"), "status", "success", "errorCode", "0", "result", "data: [DONE]")));
        assertEquals("llm_suc", row("cvp_ie_history", "i1").getString("extractstatus"));
        JSONObject data = JSON.parseObject(service.queryTieTaskResult("i1")).getJSONObject("data");
        // The final query must report success with both the algorithm's c1 result and the LLM
        // result, whose label key 甲方 comes back under field number cf1.
        assertEquals("success", data.getString("status"));
        assertEquals("某公司", data.getJSONObject("result").getJSONArray("c1").getJSONObject(0).getString("text"));
        assertEquals("某公司", data.getJSONObject("llmResult").getJSONObject("llmInfo").getJSONArray("cf1").getJSONObject(0).getString("text"));
    }

    @Test
    void ieWithoutLlmEndsOnPullAndFailedLlmStartEndsTask() throws Exception {
        // Plan 13 is LLM-enabled but has no llmentryentity rows here; i2 uses plan 11 (ie1), which
        // has no LLM setting.
        load("{'cvp_ie_mouldplan':[{'id':13,'number':'ie3','status':'C','usellmextract':true}],"
                + "'cvp_ie_history':[{'id':42,'taskid':'i2','iemould':11,'extractstatus':'running'," + CALLBACK + "},"
                + "{'id':43,'taskid':'i3','iemould':13,'extractstatus':'running'," + CALLBACK + "}]}");
        answer("i2", "{'errorCode':0,'data':{'status':'success','progress':'提取完成','docStr':'x','result':{'c1':[]}}}");
        answer("i3", "{'errorCode':0,'data':{'status':'running','progress':'识别中','docStr':'甲方：某公司'}}");
        // Swaps in the refusing service so the LLM start for i3 fails; seed registers the usual
        // one again before the next test.
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new RefusingAicc());
        assertEquals("success", JSON.parseObject(service.queryTieTaskResult("i2")).getJSONObject("data").getString("status"));
        // A plan without LLM ends on the pull's success and never records an llmtaskid.
        assertNull(row("cvp_ie_history", "i2").get("llmtaskid"));
        JSONObject data = JSON.parseObject(service.queryTieTaskResult("i3")).getJSONObject("data");
        assertEquals("error", data.getString("status"));
        assertEquals("额度不足", data.getString("progress"));
        // Callbacks follow query order, and i3's carries the refusal message as progress.
        assertEquals(List.of("i2:success:提取完成", "i3:error:额度不足"), callbacks);
    }

    @Test
    void tdaPullInBackgroundStoresResult() throws Exception {
        load("{'cvp_tda_history':[{'id':6,'taskid':'d2','extractstatus':'running','progressinfo':'文件传输中...'}]}");
        answer("d2", "{'errorCode':0,'data':{'status':'success','progress':'对比完成','result':{'diffs':[3]}}}");
        // Starts a background pull for TDA tasks without any query call; the loop below waits on
        // the stored row.
        IeCommonUtil.pullInBackground(new TdaMserviceQuery());
        await(() -> "success".equals(row("cvp_tda_history", "d2").getString("extractstatus")));
        JSONObject data = JSON.parseObject(service.queryTdaTaskResult("d2")).getJSONObject("data");
        assertEquals("对比完成", data.getString("progress"));
        assertEquals(3, data.getJSONObject("result").getJSONArray("diffs").getIntValue(0));
        // Exactly one request, on the TDA query path for d2.
        assertEquals(List.of("/vrsp/tda/queryTask d2"), asked);
    }
}
