/*
 * Polls an external algorithm for the state of extraction tasks stored as rows, and writes back
 * their status, progress and results. pullInBackground is the shared engine. It runs on a pooled
 * thread under the caller's RequestContext, reloads the running rows each round and calls a
 * per-row pull function. It stops when no rows remain or when a pull gets no answer. executeQuery
 * plugs in the complex-document entity with pullResult, while IeCommonUtil plugs in its own
 * entities and uses queryAlgo. A per-entity flag keeps at most one loop running for each entity
 * name.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 复杂文档提取结果拉取：向算法查询进行中任务的状态，任务结束时保存结果、上报计数并回调业务系统；
 * 后台循环拉取也供信息提取、表格对比任务使用
 */
public class CtiePullResultServiceNew {

    private static final Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);

    /**
     * 两轮拉取之间的间隔
     */
    private static final long PULL_INTERVAL_MILLIS = 3000L;

    /**
     * 每个任务实体同一时间只有一个拉取循环，避免重复上报与回调
     */
    private static final Map<String, AtomicBoolean> PULLING = new ConcurrentHashMap<>();

    /**
     * Loads the rows whose extractstatus is running, selecting every column pullResult reads or
     * writes. The supplier reruns each round, so rows added in the meantime are picked up.
     */
    public static void executeQuery(RequestContext rc) {
        pullInBackground("cvp_ctie_history", rc, () -> BusinessDataServiceHelper.load("cvp_ctie_history",
                "id,taskid,extractstatus,progressinfo,callback,layoutdata_tag,pageinfo_tag",
                new QFilter[]{new QFilter("extractstatus", "=", "running")}), CtiePullResultServiceNew::pullResult);
    }

    /**
     * 后台循环拉取：每轮逐个拉取进行中的任务，直到没有进行中的任务或某次请求失败；
     * 循环进行中时再次调用不另起循环，新任务由该循环拉取
     *
     * @param entity      任务记录实体
     * @param runningRows 查询进行中的任务
     * @param pull        拉取一个任务，返回算法是否应答
     */
    public static void pullInBackground(String entity, RequestContext rc, Supplier<DynamicObject[]> runningRows,
                                        Predicate<DynamicObject> pull) {
        // One flag per entity name, shared by all later calls; computeIfAbsent gives concurrent
        // first calls the same instance.
        AtomicBoolean pulling = PULLING.computeIfAbsent(entity, key -> new AtomicBoolean(false));
        ThreadUtils.get().execute(() -> {
            // Checked on the worker thread: if a loop for this entity already holds the flag, this
            // task ends at once, and the running loop's next reload covers any new rows.
            if (!pulling.compareAndSet(false, true)) {
                return;
            }
            try {
                // Installs the caller's context on the pool thread so the loads, saves and trace
                // ids inside pull run under it.
                RequestContext.set(rc);
                // Example: round one returns 2 rows, both get answers, and the thread sleeps 3 s;
                // round two returns 0 rows and the loop ends. A null array from the supplier
                // throws and is logged below.
                for (DynamicObject[] rows = runningRows.get(); rows.length > 0; rows = runningRows.get()) {
                    for (DynamicObject row : rows) {
                        // A false pull stops the whole loop rather than retrying; a later call has
                        // to start a new loop.
                        if (!pull.test(row)) {
                            return;
                        }
                    }
                    Thread.sleep(PULL_INTERVAL_MILLIS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("拉取任务结果异常，实体:" + entity, e);
            } finally {
                // Released in every exit path, so a later call can start a new loop.
                pulling.set(false);
            }
        });
    }

    /**
     * 向算法查询任务状态（表单字段taskId）
     *
     * @return 返回的data（status、progress及结果）；算法返回错误码时为error状态，进度为其描述；请求失败时为null
     */
    public static JSONObject queryAlgo(String path, String taskId) {
        try {
            // The task id is sent as a UTF-8 form body under the field name taskId.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    Collections.singletonList(new BasicNameValuePair("taskId", taskId)), StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(path, entity);
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            // Example: an errorCode of 500 with description X becomes {status: error, progress:
            // X}, which callers handle as a finished, failed task.
            if (resultData != null && resultData.getErrorCode() != 0) {
                logger.error("任务执行失败，任务id:{}，返回结果：{}", taskId, resultStr);
                JSONObject data = new JSONObject();
                data.put("status", "error");
                data.put("progress", resultData.getDescription());
                return data;
            }
            // A null parse result or a missing data payload gives null, which callers treat as no
            // answer.
            if (resultData == null || resultData.getData() == null) {
                logger.error("查询任务失败，任务id:{}，返回结果：{}", taskId, resultStr);
                return null;
            }
            return JSON.parseObject(resultData.getData().toString());
        } catch (Exception e) {
            logger.error("查询任务异常，任务id:" + taskId, e);
            return null;
        }
    }

    /**
     * 查询一个任务的状态；请求失败时只记录日志，任务记录不变
     */
    private static boolean pullResult(DynamicObject row) {
        String taskId = row.getString("taskid");
        JSONObject data = queryAlgo("/vrsp/complexTie/queryTask", taskId);
        // The row stays running and the background loop stops.
        if (data == null) {
            return false;
        }
        String status = data.getString("status");
        String progress = data.getString("progress");
        // A finished task is written once: its status leaves running, so the next reload no longer
        // returns it.
        if ("success".equals(status) || "error".equals(status)) {
            row.set("layoutdata_tag", data.getString("layoutData"));
            row.set("pageinfo_tag", data.getString("pageInfo"));
            row.set("extractstatus", status);
            row.set("progressinfo", progress);
            SaveServiceHelper.update(new DynamicObject[]{row});
            // Counted after the save, as a success only when status is success; the business
            // callback then runs with the updated row.
            LicenseUtils.ensureCallNumToAlgo("success".equals(status), CommonUtil.getTraceIdByTaskId(taskId), SourceTypeEnum.INFOEXTRACT);
            CommonUtil.doCallBack(row);
        } else if (StringUtils.isNotEmpty(progress) && !progress.equals(row.getString("progressinfo"))) {
            row.set("progressinfo", progress);
            SaveServiceHelper.update(new DynamicObject[]{row});
        }
        return true;
    }
}
