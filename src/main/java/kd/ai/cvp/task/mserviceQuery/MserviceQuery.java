package kd.ai.cvp.task.mserviceQuery;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 微服务任务查询：任务记录所在的实体及查询结果的组装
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
}
