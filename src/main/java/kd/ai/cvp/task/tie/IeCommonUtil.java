package kd.ai.cvp.task.tie;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.cvp.entity.AlgoResultData;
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
        algoResultData.setRequestId(RequestContext.get().getTraceId());
        try {
            DynamicObject row = null;
            if (StringUtils.isNotEmpty(taskId)) {
                row = BusinessDataServiceHelper.loadSingle(query.entityName(), query.selectFields(),
                        new QFilter[]{new QFilter("taskid", "=", taskId)});
            }
            if (row == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "IeCommonUtil_001", APPID)));
            }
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
            algoResultData.setErrorCode(Integer.parseInt(errorCode.getCode()));
        } catch (Exception e) {
            logger.error("查询失败", e);
            algoResultData.setDescription(ResManager.loadKDString("fail 未知的异常，请联系管理员处理。", "IeCommonUtil_002", APPID));
            algoResultData.setErrorCode(40000);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }
}
