/*
 * Shared task-query flow for any MserviceQuery. queryTask answers a caller from the stored row,
 * first pulling once from the algorithm when the row is still running, so the answer is current.
 * pullInBackground passes the same per-row pull to CtiePullResultServiceNew's background loop.
 * pullTask is where algorithm answers get saved, and it saves one task at a time across threads.
 */
package kd.ai.cvp.task.tie;

import com.alibaba.fastjson.JSONObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.mserviceQuery.MserviceQuery;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 微服务任务查询的公共部分
 */
public class IeCommonUtil {

    private static final Log logger = LogFactory.getLog(IeCommonUtil.class);

    private static final String APPID = "ai-cvp-mservice";

    /**
     * 按任务id查询任务记录，返回AlgoResultData JSON，data为任务id、状态、进度及query加入的结果
     */
    public static String queryTask(MserviceQuery query, String taskId) {
        AlgoResultData algoResultData = new AlgoResultData();
        // Set before the try so that error responses also carry the trace id.
        algoResultData.setRequestId(RequestContext.get().getTraceId());
        try {
            DynamicObject row = null;
            if (StringUtils.isNotEmpty(taskId)) {
                // An empty task id skips the lookup and ends in the not-found error.
                row = loadTask(query, taskId);
            }
            if (row != null && query.runningStatus().contains(row.getString("extractstatus"))) {
                // One synchronous pull followed by a reload, so a task that has just finished is
                // returned with its final status and results.
                pullTask(query, taskId);
                row = loadTask(query, taskId);
            }
            // Also reached if the row disappears between the two loads.
            if (row == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "IeCommonUtil_001", APPID)));
            }
            // LinkedHashMap keeps the order taskId, status, progress, then the fields addResult
            // adds.
            Map<String, Object> data = new LinkedHashMap<>(4);
            data.put("taskId", row.getString("taskid"));
            data.put("status", row.getString("extractstatus"));
            data.put("progress", row.getString("progressinfo"));
            query.addResult(row, data);
            algoResultData.setData(data);
            algoResultData.setDescription("ok");
            algoResultData.setErrorCode(0);
        } catch (KDException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            algoResultData.setDescription("fail " + errorCode.getMessage());
            // Example: ErrorCode 40002 becomes errorCode 40002, with the description "fail "
            // followed by its message.
            algoResultData.setErrorCode(Integer.parseInt(errorCode.getCode()));
        } catch (Exception e) {
            logger.error("查询失败", e);
            algoResultData.setDescription(ResManager.loadKDString("fail 未知的异常，请联系管理员处理。", "IeCommonUtil_002", APPID));
            // Any other failure is reported as 40000 with a generic message.
            algoResultData.setErrorCode(40000);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * 后台拉取该实体进行中的任务，直到全部结束或请求失败
     */
    public static void pullInBackground(MserviceQuery query) {
        // Selects only id and taskid because pullTask reloads the full row itself; rows in any
        // running status are included.
        CtiePullResultServiceNew.pullInBackground(query.entityName(), RequestContext.get(),
                () -> BusinessDataServiceHelper.load(query.entityName(), "id,taskid",
                        new QFilter[]{new QFilter("extractstatus", "in", query.runningStatus())}),
                row -> pullTask(query, row.getString("taskid")));
    }

    /**
     * 向算法查询一个任务的状态，任务仍在进行时保存；同一时间只保存一个任务的状态，避免重复上报与回调
     *
     * @return 算法是否应答
     */
    private static boolean pullTask(MserviceQuery query, String taskId) {
        // The network call happens outside the lock, so a slow answer does not hold up other
        // saves.
        JSONObject data = CtiePullResultServiceNew.queryAlgo(query.queryPath(), taskId);
        if (data == null) {
            return false;
        }
        // Class-wide lock shared by every query type. The reload and status check inside it see
        // any save made by a concurrent pull, so a second pull of a task the first one finished
        // finds it no longer running and skips saving.
        synchronized (IeCommonUtil.class) {
            DynamicObject row = loadTask(query, taskId);
            if (row != null && query.runningStatus().contains(row.getString("extractstatus"))) {
                query.saveResult(row, data);
            }
        }
        // True whenever the algorithm answered, even if nothing was saved, so the background loop
        // continues.
        return true;
    }

    /**
     * Looks up by the algorithm's task id column, not the row id; a null result means no row
     * matched.
     */
    private static DynamicObject loadTask(MserviceQuery query, String taskId) {
        return BusinessDataServiceHelper.loadSingle(query.entityName(), query.selectFields(),
                new QFilter[]{new QFilter("taskid", "=", taskId)});
    }
}
