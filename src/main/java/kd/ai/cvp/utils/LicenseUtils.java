/*
 * Wraps the platform license and permission helpers. It checks whether license groups are held,
 * checks available counts for a call and reports the result of each checked call, either on the
 * caller's thread or on a ThreadUtils executor. Reports share the request id passed to
 * checkLicense.
 */
package kd.ai.cvp.utils;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 许可与接口权限校验，调用次数上报。
 */
public class LicenseUtils {

    private static final Log logger = LogFactory.getLog(LicenseUtils.class);

    /** 视觉识别服务许可分组 */
    private static final String LICENSE_GROUP = "cvp";
    /**
     * These item names are combined in checkLicenseWithDROrRN.
     */
    private static final String LICENSE_DESIGNER = "cvp_designer";
    private static final String LICENSE_RUNTIME = "cvp_runtime";
    private static final String LICENSE_FLOW = "cvp_flow";

    public static boolean checkPureLicense() {
        return LicenseServiceHelper.hasLicense(LICENSE_GROUP);
    }

    /**
     * 校验许可可用数量是否满足本次调用
     */
    public static boolean checkLicense(int count, String itemName, String requestId) {
        // The request id ties this check to the later reportCall for the same task.
        boolean pass = LicenseServiceHelper.checkLicense(itemName, count, requestId);
        logger.info("许可校验：item:{}，数量:{}，requestId:{}，结果:{}", itemName, count, requestId, pass);
        return pass;
    }

    /**
     * (设计器许可 且 运行时许可) 或 流量许可
     */
    public static boolean checkLicenseWithDROrRN() {
        // The designer license alone is not enough and needs the runtime license as well, unless
        // the flow license is held.
        return (LicenseServiceHelper.hasLicense(LICENSE_DESIGNER) && LicenseServiceHelper.hasLicense(LICENSE_RUNTIME))
                || LicenseServiceHelper.hasLicense(LICENSE_FLOW);
    }

    /**
     * 上报一次已校验调用的结果
     */
    public static void ensureCallNumToAlgo(boolean success, String requestId, SourceTypeEnum sourceType) {
        LicenseServiceHelper.reportCall(requestId, success, sourceType.getCode());
    }

    public static void ensureCallNumToAlgoAsync(boolean success, String requestId, SourceTypeEnum sourceType) {
        // Reports on a ThreadUtils executor, so the caller does not wait for the report.
        ThreadUtils.get().execute(() -> ensureCallNumToAlgo(success, requestId, sourceType));
    }

    public static boolean validApiPermission() {
        // Checks API permission for the user of the current request.
        return PermissionServiceHelper.hasApiPermission(RequestContext.get().getCurrUserId());
    }
}
