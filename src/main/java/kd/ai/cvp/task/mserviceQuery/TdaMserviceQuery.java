package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import java.util.LinkedHashMap;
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
    public Object buildData(DynamicObject row) {
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("taskId", row.getString("taskid"));
        data.put("status", row.getString("extractstatus"));
        data.put("progress", row.getString("progressinfo"));
        String result = row.getString("result_tag");
        data.put("result", StringUtils.isEmpty(result) ? null : JSON.parse(result));
        return data;
    }
}
