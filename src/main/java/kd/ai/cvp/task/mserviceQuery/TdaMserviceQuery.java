/*
 * Supplies the table-comparison task entity, its columns and its algorithm path to the shared
 * query code, and turns each algorithm answer into an update of the task row.
 */
package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
        // result_tag is the only result column; taskid, extractstatus and progressinfo are read by
        // IeCommonUtil.
        return "id,taskid,extractstatus,progressinfo,result_tag";
    }

    @Override
    public void addResult(DynamicObject row, Map<String, Object> data) {
        data.put("result", MserviceQuery.parseTag(row.getString("result_tag")));
    }

    @Override
    public String queryPath() {
        return "/vrsp/tda/queryTask";
    }

    @Override
    public List<String> runningStatus() {
        // Only rows in running are pulled. Once saveResult writes success or error, the row is no
        // longer pulled.
        return Collections.singletonList("running");
    }

    /**
     * 对比结束时保存结果、状态与进度并上报计数；进行中只更新进度
     */
    @Override
    public void saveResult(DynamicObject row, JSONObject data) {
        String status = data.getString("status");
        boolean finished = "success".equals(status) || "error".equals(status);
        if (finished) {
            row.set("result_tag", data.getString("result"));
            row.set("extractstatus", status);
        }
        if (StringUtils.isNotEmpty(data.getString("progress"))) {
            row.set("progressinfo", data.getString("progress"));
        }
        // Saved on every pull, even when only the progress changed or nothing changed.
        SaveServiceHelper.update(new DynamicObject[]{row});
        if (finished) {
            // Counted after the save with the task id, as a success only for status success.
            LicenseUtils.ensureCallNumToAlgo("success".equals(status), row.getString("taskid"), SourceTypeEnum.FILEDIFFERENCE);
        }
    }
}
