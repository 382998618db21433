/*
 * Uniform response envelope made of a request id, an integer error code, a description and an
 * untyped payload. The code shown treats errorCode 0 as success and any non-zero value as failure.
 */
package kd.ai.cvp.entity;

import kd.bos.context.RequestContext;

/**
 * 算法及接口的统一返回结果
 */
public class AlgoResultData {

    private String requestId;
    private int errorCode;
    private String description;
    /**
     * Any object: IeCommonUtil stores a map here, and queryAlgo reads it back through toString
     * before parsing it as JSON.
     */
    private Object data;

    /**
     * Used when fields are filled one by one, and by JSON binding in queryAlgo.
     */
    public AlgoResultData() {
    }

    public AlgoResultData(String requestId, int errorCode, String description) {
        // Leaves data null, as in error responses.
        this(requestId, errorCode, description, null);
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    /**
     * 错误结果，requestId取当前请求的traceId
     */
    public static AlgoResultData error(int code, String message) {
        // Reads the trace id from RequestContext.get(), so it needs a request context on the
        // calling thread.
        return new AlgoResultData(RequestContext.get().getTraceId(), code, message);
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
