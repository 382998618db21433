package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 复杂文档提取结果拉取：向算法查询进行中任务的状态，任务结束时保存结果、上报计数并回调业务系统
 */
public class CtiePullResultServiceNew {

    private static final Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);

    /**
     * 同一时间只进行一轮拉取，避免重复上报与回调
     */
    private static final AtomicBoolean PULLING = new AtomicBoolean(false);

    public static void executeQuery(RequestContext rc) {
        ThreadUtils.get().execute(() -> {
            if (!PULLING.compareAndSet(false, true)) {
                return;
            }
            try {
                RequestContext.set(rc);
                DynamicObject[] rows = BusinessDataServiceHelper.load("cvp_ctie_history",
                        "id,taskid,extractstatus,progressinfo,callback,layoutdata_tag,pageinfo_tag",
                        new QFilter[]{new QFilter("extractstatus", "=", "running")});
                for (DynamicObject row : rows) {
                    pullResult(row);
                }
            } catch (Exception e) {
                logger.error("拉取复杂文档提取结果异常", e);
            } finally {
                PULLING.set(false);
            }
        });
    }

    /**
     * 查询一个任务的状态；请求失败时只记录日志，任务记录不变
     */
    private static void pullResult(DynamicObject row) {
        String taskId = row.getString("taskid");
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    Collections.singletonList(new BasicNameValuePair("taskId", taskId)), StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/queryTask", entity);
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            if (resultData == null || resultData.getErrorCode() != 0 || resultData.getData() == null) {
                logger.error("查询复杂文档提取任务失败，任务id:{}，返回结果：{}", taskId, resultStr);
                return;
            }
            JSONObject data = JSON.parseObject(resultData.getData().toString());
            String status = data.getString("status");
            String progress = data.getString("progress");
            if ("success".equals(status) || "error".equals(status)) {
                row.set("layoutdata_tag", data.getString("layoutData"));
                row.set("pageinfo_tag", data.getString("pageInfo"));
                row.set("extractstatus", status);
                row.set("progressinfo", progress);
                SaveServiceHelper.update(new DynamicObject[]{row});
                LicenseUtils.ensureCallNumToAlgo("success".equals(status), CommonUtil.getTraceIdByTaskId(taskId), SourceTypeEnum.INFOEXTRACT);
                CommonUtil.doCallBack(row);
            } else if (StringUtils.isNotEmpty(progress) && !progress.equals(row.getString("progressinfo"))) {
                row.set("progressinfo", progress);
                SaveServiceHelper.update(new DynamicObject[]{row});
            }
        } catch (Exception e) {
            logger.error("查询复杂文档提取任务异常，任务id:" + taskId, e);
        }
    }
}
