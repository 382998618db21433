package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 表格对比任务查询：任务状态、进度及对比结果
 */
public class TdaMserviceQuery implements MserviceQuery {

    @Override
    public String entityName() {
        return "cvp_tda_history";
    }

    @Override
    public String selectFields() {
        return "id,taskid,extractstatus,progressinfo,result_tag";
    }

    @Override
    public void addResult(DynamicObject row, Map<String, Object> data) {
        String result = row.getString("result_tag");
        data.put("result", StringUtils.isEmpty(result) ? null : JSON.parse(result));
    }
}
