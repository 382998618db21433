/*
 * Plugs the information-extraction task entity into the shared query code and sets the status
 * rules for tasks that also run a large-model extraction. A task row links to its plan through
 * iemould. When the plan enables the model, the first algorithm answer that carries document text
 * starts a model task, which is recorded in cvp_ie_llm_history and referenced by llmtaskid.
 * General extraction and the model task then finish independently, and the row's status records
 * which one finished first.
 */
package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 信息提取任务查询：任务状态、进度、通用字段提取结果及当前大模型任务的提取结果
 */
public class TieMserviceQuery implements MserviceQuery {

    private static final Log logger = LogFactory.getLog(TieMserviceQuery.class);

    /**
     * Plan columns read here: the model switch, the document description, and the model entry rows
     * passed to CommonUtil.getFieldParam.
     */
    private static final String PLAN_FIELDS = "id,usellmextract,docdescrip,llmentryentity,llmentryentity.llmtabnum,"
            + "llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,"
            + "llmentryentity.llmexdescription,llmentryentity.llmoutput";

    @Override
    public String entityName() {
        return "cvp_ie_history";
    }

    @Override
    public String selectFields() {
        // Besides the columns IeCommonUtil reads, this includes iemould, callback and istest,
        // which saveResult and the callback need.
        return "id,taskid,extractstatus,progressinfo,llmtaskid,result_tag,docstr_tag,iemould,callback,istest";
    }

    @Override
    public void addResult(DynamicObject row, Map<String, Object> data) {
        // Stays null when the row has no model task, its history row is missing or its stored
        // result is empty.
        Object llmResult = null;
        String llmTaskId = row.getString("llmtaskid");
        if (StringUtils.isNotEmpty(llmTaskId)) {
            DynamicObject llmHistory = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag",
                    new QFilter[]{new QFilter("llmtaskid", "=", llmTaskId)});
            llmResult = llmHistory == null ? null : MserviceQuery.parseTag(llmHistory.getString("llmresult_tag"));
        }
        data.put("result", MserviceQuery.parseTag(row.getString("result_tag")));
        data.put("llmResult", llmResult);
    }

    @Override
    public String queryPath() {
        return "/vrsp/tie/queryTask";
    }

    /**
     * 大模型已提取完成(llm_suc)时通用提取可能仍在进行
     */
    @Override
    public List<String> runningStatus() {
        // extract_suc is left out, so once general extraction is done and the model is still
        // running, the row is no longer pulled.
        return Arrays.asList("running", "llm_suc");
    }

    /**
     * 首次返回文档内容时保存，方案使用大模型时创建首次大模型提取任务；提取成功时保存通用字段结果。
     * 使用大模型的方案成功时由大模型回调上报计数并回调业务系统，其余结束状态在此处理
     */
    @Override
    public void saveResult(DynamicObject row, JSONObject data) {
        // The row must reference a plan through iemould; a plan that fails to load makes useLLM
        // false.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("iemould").getPkValue(), "cvp_ie_mouldplan", PLAN_FIELDS);
        boolean useLLM = plan != null && plan.getBoolean("usellmextract");
        String status = data.getString("status");
        String progress = data.getString("progress");
        // Document text is stored only the first time it arrives, so later answers never overwrite
        // it.
        if (StringUtils.isEmpty(row.getString("docstr_tag"))) {
            row.set("docstr_tag", data.getString("docStr"));
        }
        // Starts at most one model task per row. It waits until document text has been stored, so
        // later pulls check again while the text is missing.
        if (useLLM && StringUtils.isEmpty(row.getString("llmtaskid")) && StringUtils.isNotEmpty(row.getString("docstr_tag"))) {
            try {
                startFirstLLMTask(row, plan, data);
            } catch (Exception e) {
                logger.error("创建大模型提取任务失败，任务id:" + row.getString("taskid"), e);
                // A failed start turns this answer into an error whatever the algorithm said, so
                // the row finishes as error and is reported below.
                status = "error";
                progress = e.getMessage();
                if (StringUtils.isEmpty(progress)) {
                    progress = ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "TieMserviceQuery_001", "ai-cvp-mservice");
                } else if (progress.length() > 200) {
                    progress = progress.substring(0, 200);
                }
            }
        }
        // Computed after the failure handling, so a failed model start also counts as finished.
        boolean finished = "success".equals(status) || "error".equals(status);
        if ("success".equals(status)) {
            row.set("result_tag", data.getString("result"));
            if (useLLM) {
                // Example: if the model already finished (llm_suc) and general extraction now
                // succeeds, the row becomes success; if the model is still running, it becomes
                // extract_suc.
                status = "llm_suc".equals(row.getString("extractstatus")) ? "success" : "extract_suc";
            }
        }
        if (finished) {
            // Answers that are not finished keep the stored status, so running and llm_suc rows
            // keep being pulled.
            row.set("extractstatus", status);
        }
        if (StringUtils.isNotEmpty(progress)) {
            row.set("progressinfo", progress);
        }
        // Saved on every pull so that new document text, llmtaskid and progress persist.
        SaveServiceHelper.update(new DynamicObject[]{row});
        // A model-enabled success reports nothing here, while an error is reported and called back
        // whether or not the model is used.
        if ("error".equals(status) || (finished && !useLLM)) {
            // Test runs skip the count but still get the callback.
            if (!row.getBoolean("istest")) {
                LicenseUtils.ensureCallNumToAlgo("success".equals(status), row.getString("taskid"), SourceTypeEnum.INFOEXTRACT);
            }
            CommonUtil.doCallBack(row);
        }
    }

    /**
     * 以文档内容与方案的大模型字段创建首次大模型提取任务及其记录
     */
    private void startFirstLLMTask(DynamicObject row, DynamicObject plan, JSONObject data) {
        Map<String, String> varParams = new HashMap<>(4);
        varParams.put("docWord", row.getString("docstr_tag"));
        varParams.put("docDescription", plan.getString("docdescrip"));
        varParams.put("fieldParam", CommonUtil.getFieldParam(plan));
        // If creation throws, nothing is saved and llmtaskid stays empty; the caller turns the
        // exception into an error status.
        String llmTaskId = CommonUtil.createLLMTask(varParams);
        DynamicObject llmHistory = IeUtils.newHistory("cvp_ie_llm_history");
        llmHistory.set("ieplan", plan.getPkValue());
        llmHistory.set("iehistory", row.getPkValue());
        llmHistory.set("llmtaskid", llmTaskId);
        llmHistory.set("layoutdata_tag", data.getString("layoutData"));
        llmHistory.set("pageinfo_tag", data.getString("pageInfo"));
        llmHistory.set("createtime", new Date());
        llmHistory.set("modifytime", llmHistory.getDate("createtime"));
        llmHistory.set("extractstatus", "running");
        llmHistory.set("firstextract", true);
        llmHistory.set("requesttask", true);
        // Only the history row is saved here; the task row carrying the new llmtaskid is saved by
        // the caller's update.
        SaveServiceHelper.save(new DynamicObject[]{llmHistory});
        row.set("llmtaskid", llmTaskId);
    }
}
