// Stand-in for the host platform's request context: thread-local trace/request ids, tenant and user.
package kd.bos.context;

import java.util.UUID;

/**
 * Keeps one context per thread; getOrCreate makes an empty one when none is set, and copy gets
 * fresh trace and request ids from the field initializers.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String traceId = UUID.randomUUID().toString();
    private String requestId = UUID.randomUUID().toString();
    private String tenantCode;
    private TenantInfo tenantInfo;
    private long currUserId;
    private String userName;

    public static RequestContext get() { return CURRENT.get(); }

    public static void set(RequestContext rc) { CURRENT.set(rc); }

    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) CURRENT.set(new RequestContext());
        return CURRENT.get();
    }

    /** A copy with the same tenant and user and new trace/request ids. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantCode = tenantCode;
        c.tenantInfo = tenantInfo;
        c.currUserId = currUserId;
        c.userName = userName;
        return c;
    }

    public String getTraceId() { return traceId; }
    public String getRequestId() { return requestId; }
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
    public TenantInfo getTenantInfo() { return tenantInfo; }
    public void setTenantInfo(TenantInfo tenantInfo) { this.tenantInfo = tenantInfo; }
    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
