// Stand-in for the host platform: restores a request context on a worker thread; hands on to RequestContext.set.
package kd.bos.context;

public class RequestContextCreator {
    private RequestContextCreator() {
    }

    /** Sets a copy of the given context on this thread, so the worker's changes stay on the worker. */
    public static void restoreForMQ(RequestContext ctx) {
        RequestContext copy = null;
        if (ctx != null) {
            copy = new RequestContext();
            copy.setTenantId(ctx.getTenantId());
            copy.setAccountId(ctx.getAccountId());
            copy.setUserId(ctx.getUserId());
            copy.setUserName(ctx.getUserName());
            copy.setApi3rdAppId(ctx.getApi3rdAppId());
            copy.setLoginIP(ctx.getLoginIP());
            copy.setTraceId(ctx.getTraceId());
        }
        RequestContext.set(copy);
    }
}
