/*
 * Creates a table comparison task: it checks the published plan, loads both files, charges their
 * combined page count against the TABLE_DIFF license, saves a running history record, then posts
 * both files to the algorithm service and starts background polling. Every outcome, success or
 * failure, comes back as an AlgoResultData JSON string rather than an exception. The generated
 * task id ties together the license check, the history record, the request form and the returned
 * result.
 */
package kd.ai.cvp.utils;

import java.util.Date;
import java.util.Map;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 表格对比(TDA)任务创建
 */
public class TdaUtils {

    private static final String APPID = "ai-cvp-mservice";

    /**
     * 创建表格对比任务
     *
     * @param baseUrl       基准文件
     * @param compareUrl    比对文件
     * @param tdaPlanNumber 表格对比方案编码
     * @param billId        单据ID
     * @return AlgoResultData JSON，成功时data为任务id
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        // Generated before the try block so the error path can also report it, and reused as the
        // license key, the history taskid and the form's taskId.
        String taskId = String.valueOf(DB.genLongId("cvp_tda_history"));
        // Records whether the license check had passed when an exception arrives, and is passed to
        // errorResult.
        boolean licensed = false;
        try {
            // Only a plan with this number and status C is accepted.
            QFilter[] planFilters = {new QFilter("number", "=", tdaPlanNumber), new QFilter("status", "=", "C")};
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", "id,number", planFilters);
            if (plan == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("表格对比方案不存在，请检查方案是否存在或是否已发布。", "TdaUtils_001", APPID)));
            }
            Map<String, Object> baseFile = CommonUtil.validFileUrl(baseUrl);
            Map<String, Object> compareFile = CommonUtil.validFileUrl(compareUrl);
            byte[] baseBytes = (byte[]) baseFile.get("bytes");
            String baseName = (String) baseFile.get("fileName");
            byte[] compareBytes = (byte[]) compareFile.get("bytes");
            String compareName = (String) compareFile.get("fileName");
            // The license is charged for both files together, e.g. a 3-page base and a 2-page
            // compare file need 5 pages.
            int pages = IeUtils.getPageNum(baseBytes, baseName) + IeUtils.getPageNum(compareBytes, compareName);
            if (!LicenseUtils.checkLicense(pages, LicenseCountServiceNameEnum.TABLE_DIFF.getName(), taskId)) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            licensed = true;
            DynamicObject history = IeUtils.newHistory("cvp_tda_history");
            history.set("taskid", taskId);
            history.set("tdaplan", plan.getPkValue());
            history.set("basedocname", baseName);
            history.set("basedocpath", baseUrl);
            history.set("comparedocname", compareName);
            history.set("comparedocpath", compareUrl);
            history.set("billid", billId);
            history.set("extractstatus", "running");
            history.set("progressinfo", ResManager.loadKDString("文件传输中...", "TdaUtils_002", APPID));
            history.set("createtime", new Date());
            // The history is saved as running before the algorithm request, so it exists even if
            // that request fails.
            SaveServiceHelper.save(new DynamicObject[]{history});

            MultipartEntityBuilder form = IeUtils.newAlgoForm();
            // Both files travel as binary parts under fixed field names, with the original file
            // names attached.
            form.addBinaryBody("baseFile", baseBytes, ContentType.MULTIPART_FORM_DATA, baseName);
            form.addBinaryBody("compareFile", compareBytes, ContentType.MULTIPART_FORM_DATA, compareName);
            form.addTextBody("taskId", taskId);
            form.addTextBody("planNumber", tdaPlanNumber);
            IeUtils.createAlgoTask("/vrsp/tda/createTask", form.build(), history);
            // Polling starts only after the algorithm task was created without an exception.
            IeCommonUtil.pullInBackground(new TdaMserviceQuery());
            return SerializationUtils.toJsonString(new AlgoResultData(RequestContext.get().getTraceId(), 0, "ok", taskId));
        } catch (Exception e) {
            return IeUtils.errorResult(e, licensed, taskId, SourceTypeEnum.FILEDIFFERENCE);
        }
    }
}
