// Stand-in for the host platform's license service: always refuses; call reports are only logged.
package kd.bos.license;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {
    private static final Log logger = LogFactory.getLog(LicenseServiceHelper.class);

    public static boolean hasLicense(String itemName) { return false; }

    public static boolean checkLicense(String itemName, int count, String requestId) { return false; }

    public static void reportCall(String requestId, boolean success, String sourceType) {
        logger.info("许可调用次数上报：requestId:{}，是否成功:{}，来源类型:{}", requestId, success, sourceType);
    }
}
