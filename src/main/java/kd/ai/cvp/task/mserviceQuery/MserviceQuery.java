/*
 * Strategy that IeCommonUtil drives. entityName and selectFields locate a task row, runningStatus
 * decides whether to ask the algorithm again at queryPath, saveResult writes the answer back, and
 * addResult fills the response.
 */
package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 微服务任务查询：任务记录所在的实体、查询结果的组装，及向算法拉取任务状态的路径与保存
 */
public interface MserviceQuery {

    /**
     * 任务记录实体标识
     */
    String entityName();

    /**
     * 查询字段
     */
    String selectFields();

    /**
     * 向返回的data（已有taskId、status、progress）加入任务结果
     */
    void addResult(DynamicObject row, Map<String, Object> data);

    /**
     * 算法查询任务状态的路径
     */
    String queryPath();

    /**
     * 仍需向算法拉取的任务状态
     */
    List<String> runningStatus();

    /**
     * 保存算法返回的任务状态（data含status、progress及结果），任务结束时上报计数
     */
    void saveResult(DynamicObject row, JSONObject data);

    /**
     * 记录中保存的JSON结果，为空时null
     */
    static Object parseTag(String tag) {
        // Example: null or an empty tag gives null; an object string gives a JSONObject and an
        // array string gives a JSONArray.
        return StringUtils.isEmpty(tag) ? null : JSON.parse(tag);
    }
}
