package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信息提取任务查询：任务状态、进度及当前大模型任务的提取结果
 */
public class TieMserviceQuery implements MserviceQuery {

    @Override
    public String entityName() {
        return "cvp_ie_history";
    }

    @Override
    public String selectFields() {
        return "id,taskid,extractstatus,progressinfo,llmtaskid";
    }

    @Override
    public void addResult(DynamicObject row, Map<String, Object> data) {
        Object llmResult = null;
        String llmTaskId = row.getString("llmtaskid");
        if (StringUtils.isNotEmpty(llmTaskId)) {
            DynamicObject llmHistory = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag",
                    new QFilter[]{new QFilter("llmtaskid", "=", llmTaskId)});
            String result = llmHistory == null ? null : llmHistory.getString("llmresult_tag");
            if (StringUtils.isNotEmpty(result)) {
                llmResult = JSON.parse(result);
            }
        }
        data.put("llmResult", llmResult);
    }
}
