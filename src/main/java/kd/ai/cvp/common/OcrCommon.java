/*
 * Builds the platform error codes used by the recognition service. Each one pairs a numeric code
 * string with a localised message loaded under the app id.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 视觉识别公共定义
 */
public class OcrCommon {

    /**
     * App id passed to ResManager so that the message keys resolve in this app's resources.
     */
    private static final String APPID = "ai-cvp-mservice";

    /**
     * 错误码
     */
    public static class ResCode {

        /**
         * Each call builds a new ErrorCode and loads its message again.
         */
        public static ErrorCode no_cvp_auth() {
            return new ErrorCode("40004", ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrCommon_001", APPID));
        }

        public static ErrorCode get_param_error() {
            return new ErrorCode("40002", ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrCommon_002", APPID));
        }

        public static ErrorCode repeal_times_out() {
            return new ErrorCode("403003", ResManager.loadKDString("任务重复提交次数过多，请稍后再试。", "OcrCommon_003", APPID));
        }
    }
}
