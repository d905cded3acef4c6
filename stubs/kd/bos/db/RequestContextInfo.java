// Stand-in for the host platform: switches this thread to an account's request context; hands on to RequestContext.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /** Sets a context for this tenant and account on this thread; closing it restores the previous one. */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext ctx = new RequestContext();
        ctx.setTenantId(tenantId);
        ctx.setAccountId(accountId);
        RequestContext.set(ctx);
        return () -> RequestContext.set(previous);
    }
}
