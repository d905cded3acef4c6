/*
 * Runs as a standalone program with a thread request context for account 1001 and acts as
 * administrator throughout. It saves a third-party app that uses digest signing, plus a user. It
 * then signs a small JSON body with the sign service and authenticates it twice through the first
 * ApiAuthService found by ServiceLoader, reusing the same nonce and signature the second time.
 * Next it inserts an async data row, starts the queue service and publishes one message whose
 * request id matches that row. Finally it polls the queue table until the message reaches status
 * F1 or E1, or about 20 seconds pass.
 */
package kd.bos.openapi.example;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ServiceLoader;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.base.queue.OpenQueueFactory;
import kd.bos.openapi.base.queue.OpenQueueMgr;
import kd.bos.openapi.base.queue.OpenQueuePriority;
import kd.bos.openapi.base.queue.OpenQueueType;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host platform's part: one account, one third-party app, a digest authentication and one queue message.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        String accountId = "1001";
        // The try-with-resources keeps the request context bound to this thread for every step and
        // closes it before System.exit runs.
        try (AutoCloseable ignored = new RequestContextInfo("openapi", accountId).setupThreadRequestContext()) {
            // The user id and name go on the shared context, so every later save, auth and publish
            // call sees the same user.
            RequestContext.get().setUserId("1");
            RequestContext.get().setUserName("administrator");

            // the administrator stores a third-party app with digest signing (type 1: HMAC-SHA256)
            DynamicObject app = BusinessDataServiceHelper.newDynamicObject("openapi_3rdapps");
            app.set("number", "demo_app");
            app.set("name", "Demo app");
            app.set("enable", "1");
            // The digest type and key are what the sign service and the digest check read for this
            // app.
            app.set("digestsigntype", 1);
            app.set("digestsignkey", "demo-digest-key");
            // When nolimitip is on, IplimitManager marks the app's IP list as no-limit, so the
            // caller's address is not filtered.
            app.set("nolimitip", true);
            SaveServiceHelper.save(new DynamicObject[]{app});
            // This user is the one named by authInfo.setUser below, looked up with user type
            // UserName.
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("username", "zhangsan");
            SaveServiceHelper.save(new DynamicObject[]{user});

            // digest authentication, signed with the product's SignService
            SignInfoDto toSign = new SignInfoDto();
            toSign.setAccountId(accountId);
            toSign.setThirdAppNumber("demo_app");
            // The pattern matches the one AbstractAuthCheckService parses, and it is formatted in
            // the local zone. The server clock must therefore lie within the sign timeout (300
            // seconds by default) of this machine.
            toSign.setDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // A fresh random nonce on each run means the first auth call has not seen it before.
            toSign.setSignatureNonce(UUID.randomUUID().toString());
            toSign.setContent("{\"number\":\"A-001\"}");
            String signature = ApiSecurityFactory.getSignService().signing(toSign);

            // Each signed field is copied unchanged into SignInfo so the server builds the same
            // input for its signature as the one signed above.
            SignInfo signInfo = new SignInfo();
            signInfo.setAccountId(accountId);
            signInfo.setThirdAppNumber("demo_app");
            signInfo.setDateTime(toSign.getDateTime());
            signInfo.setSignatureNonce(toSign.getSignatureNonce());
            signInfo.setContent(toSign.getContent());
            signInfo.setSignature(signature);
            AuthInfo authInfo = new AuthInfo();
            authInfo.setAuthType("2");
            authInfo.setAccountId(accountId);
            authInfo.setThirdAppNumber("demo_app");
            authInfo.setUser("zhangsan");
            authInfo.setUserType("UserName");
            authInfo.setLanguage("zh_CN");
            authInfo.setSignInfo(signInfo);
            // Only the first registered provider is used; iterator().next() throws
            // NoSuchElementException if none is registered.
            ApiAuthService authService = ServiceLoader.load(ApiAuthService.class).iterator().next();
            AuthResult result = authService.auth(authInfo);
            System.out.println("digest auth: status=" + result.isStatus() + " thirdId=" + result.getThirdId()
                    + " message=" + result.getMessage());
            // The identical AuthInfo is sent again, with the same nonce inside the time window, so
            // this call exercises replay detection.
            AuthResult replay = authService.auth(authInfo);
            System.out.println("digest auth replayed: status=" + replay.isStatus() + " message=" + replay.getMessage());

            // one asynchronous request, handed to the queue and run by its consumer
            long reqId = 42L;
            // The row must exist on the same route before publishing, keyed by the request id that
            // the message carries.
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, "insert into t_openapi_asyncdata (fid, fcreatetime) values (?, ?)",
                    new Object[]{reqId, new Date()});
            // The queue service is started before publishing so that a consumer can pick the
            // message up.
            OpenQueueMgr.get().startService();
            OpenApiAsyncMsgModel msg = new OpenApiAsyncMsgModel();
            msg.setReqId(reqId);
            msg.setApiServiceType(2); // ApiServiceType.CUSTOM
            long msgId = 7001L;
            // The message id 7001 is also the fid this loop later polls in t_openapi_queue.
            OpenQueueFactory.getQueue("openapi_async").publish(msgId, "openapi_async", OpenQueueType.ApiAction,
                    OpenQueuePriority.Normal, new Date(), 0, msg, reqId, "example");
            String status = null;
            // The loop polls at most 100 times, 200 ms apart (about 20 seconds), and stops early
            // at F1 or E1. If the row never appears, status stays null.
            for (int i = 0; i < 100 && !"F1".equals(status) && !"E1".equals(status); i++) {
                Thread.sleep(200);
                status = DB.query(ApiConstant.QUEUE_DB_ROUTE, "select fstatus from t_openapi_queue where fid=?",
                        new SqlParameter[]{new SqlParameter(":fid", Types.BIGINT, msgId)}, rs -> rs.next() ? rs.getString(1) : null);
            }
            System.out.println("queue message " + msgId + ": status=" + status);
        }
        // Exits the JVM explicitly, whatever threads the started queue service left running.
        System.exit(0);
    }
}
