package kd.ai.cvp.task.mserviceQuery;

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
     * 由任务记录组装返回的data
     */
    Object buildData(DynamicObject row);
}
