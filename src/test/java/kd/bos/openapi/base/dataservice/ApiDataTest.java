/*
 * Tests the API data service from OpenApiDataServiceFactory against records saved through
 * TestHost. It covers finding API definitions by plain URL, by path-variable URL and by old
 * service name, checking third-party access rights, and mapping parameter names to object fields.
 * Before each test, TestHost.enter sets the request context for account 1001 on the thread. The
 * api helper saves an openapi_apilist record linked to a business app, and tests add entries or
 * context values before calling the service.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ApiDataTest {

    /**
     * Fetched once per test instance; by default JUnit creates a new instance for each test.
     */
    private final OpenApiDataService data = OpenApiDataServiceFactory.getOpenApiDataService();

    @BeforeEach
    void enter() {
        TestHost.enter();
    }

    private static DynamicObject api(String number, String url) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        // Every API made here shares business app id 1 with number data_bizapp, which the
        // plain-URL test expects back as the app id.
        app.set("id", 1L);
        app.set("number", "data_bizapp");
        app.set("name", "Data app");
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("name", number);
        api.set("urlformat", url);
        api.set("version", "2");
        // The plain-URL test expects these stored codes, "2" and "1", to read back as CUSTOM and
        // POST.
        api.set("apiservicetype", "2");
        api.set("httpmethod", "1");
        api.set("classname", "data.Plugin");
        api.set("methodname", "run");
        api.set("appid", app);
        return TestHost.save(api);
    }

    /**
     * Forbidden means HTTP 403 plus a message containing the given text, such as an app number or
     * a reason.
     */
    private static void assertForbidden(Runnable call, String text) {
        OpenApiException e = assertThrows(OpenApiException.class, call::run);
        assertEquals(403, e.getHttpStatus());
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    // API definition by its plain URL, ApiModel from openapi_apilist, multi-value params, unknown URL.
    @Test
    void apiDefinitionByPlainUrl() {
        DynamicObject api = api("data_plain", "/v2/data/plain");
        // Row 11 is a top-level multi-value parameter, and rows 12 and 13 are its children through
        // pid. Only multi-value rows are reported, with child names prefixed by the parent, which
        // gives items and items.codes but not items.qty.
        TestHost.addRow(api, "bodyentryentity", "id", 11L, "pid", 0L, "paramname", "items", "ismulvalue", true);
        TestHost.addRow(api, "bodyentryentity", "id", 12L, "pid", 11L, "paramname", "codes", "ismulvalue", true);
        TestHost.addRow(api, "bodyentryentity", "id", 13L, "pid", 11L, "paramname", "qty", "ismulvalue", false);
        // Saved again so the added entry rows are stored with the API.
        TestHost.save(api);
        OpenApiData d = data.getOpenApiData("/v2/data/plain");
        assertEquals(api.getLong("id"), d.getApiId());
        assertEquals("data_plain", d.getApiNumber());
        assertEquals("data_bizapp", d.getAppId());
        assertEquals(ApiServiceType.CUSTOM, d.getApiServiceType());
        assertEquals(HttpMethod.POST, d.getHttpMethod());
        assertEquals("data.Plugin", d.getClassName());
        // A plain URL carries no URI pattern model.
        assertNull(d.getApiUriModel());
        assertEquals(Set.of("items", "items.codes"), data.getReqMulValParams("/v2/data/plain"));
        OpenApiException e = assertThrows(OpenApiException.class, () -> data.getOpenApiData("/v2/data/none"));
        assertEquals(ApiErrorCode.HTTP_NOT_FOUND, e.getErrorCode());
    }

    // A URL matching a {var} pattern finds that API; other shapes do not.
    @Test
    void apiDefinitionByPathVariableUrl() {
        DynamicObject api = api("data_pathvar", "/v2/data/order/{id}/lines");
        // The pattern is put into the URI cache under the API id before any lookup.
        ApiUriModelCacheUtil.removeAndSetApiUriModelCache(api.getString("id"), "/v2/data/order/{id}/lines");
        OpenApiData d = data.getOpenApiData("/v2/data/order/42/lines");
        assertEquals(api.getLong("id"), d.getApiId());
        assertEquals("/v2/data/order/{id}/lines", d.getApiUriModel().getApiUri());
        // Neither an extra segment nor an empty {id} segment matches the pattern.
        assertThrows(OpenApiException.class, () -> data.getOpenApiData("/v2/data/order/42/lines/7"));
        assertThrows(OpenApiException.class, () -> data.getOpenApiData("/v2/data/order//lines"));
    }

    // API 1.0 definition by service name; unknown name, invalid service type.
    @Test
    void oldApiDefinitionByServiceName() {
        DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "data_old_svc");
        svc.set("apiservicetype", "2");
        svc.set("enable", "1");
        svc.set("check_repeat_req", true);
        TestHost.save(svc);
        Map<String, String> params = new HashMap<>();
        // apiservicetype is given here by enum name, unlike the numeric code stored on the service
        // record.
        params.put("apiservicetype", "CUSTOM");
        params.put("servicename", "data_old_svc");
        OpenApiData d = data.getOpenApiOldData(params);
        assertEquals(svc.getLong("id"), d.getApiId());
        assertEquals(ApiServiceType.CUSTOM, d.getApiServiceType());
        assertTrue(d.isCheckRepeatReq());
        params.put("servicename", "data_old_none");
        // An unknown service name gives null rather than an exception, unlike an unknown URL.
        assertNull(data.getOpenApiOldData(params));
        // SCRIPT is rejected with Data_Invalid by the old-style lookup.
        params.put("apiservicetype", "SCRIPT");
        assertEquals(ApiErrorCode.Data_Invalid,
                assertThrows(OpenApiException.class, () -> data.getOpenApiOldData(params)).getErrorCode());
    }

    // Allowed API and agent user; denials: API not allowed, unknown API, non-agent user, disabled app, app out of date range.
    @Test
    void thirdAppAccessRights() {
        DynamicObject a = api("data_acl_a", "/v2/data/acl/a");
        api("data_acl_b", "/v2/data/acl/b");
        DynamicObject ok = TestHost.newApp("data_acl_ok");
        // App ok may call only API a, and user 1 from TestHost.enter is listed as its agent user.
        TestHost.addRow(ok, "allowapientry", "apiid", a.getLong("id"));
        ok.set("isagency", true);
        TestHost.addRow(ok, "agentuserentry", "userid", 1L);
        long okId = TestHost.save(ok).getLong("id");
        DynamicObject agent = TestHost.newApp("data_acl_agent");
        agent.set("allowallapi", true);
        agent.set("isagency", true);
        // App agent allows every API but lists only user 424242, so the context user 1 is refused
        // as not an agent.
        TestHost.addRow(agent, "agentuserentry", "userid", 424242L);
        DynamicObject off = TestHost.newApp("data_acl_off");
        off.set("enable", "0");
        DynamicObject old = TestHost.newApp("data_acl_old");
        // An enddate one day (86400000 ms) in the past puts the app outside its enable period.
        old.set("enddate", new Date(System.currentTimeMillis() - 86400000L));
        // The same context is reused throughout, and only the third-party app id changes between
        // checks; each later app is saved just before its check.
        RequestContext rc = RequestContext.get();
        rc.setApi3rdAppId(String.valueOf(okId));
        data.checkThirdACL("/v2/data/acl/a");
        assertForbidden(() -> data.checkThirdACL("/v2/data/acl/b"), "data_acl_ok");
        // A URL with no API is also refused with 403, carrying a does-not-exist message.
        assertForbidden(() -> data.checkThirdACL("/v2/data/acl/none"), "不存在");
        rc.setApi3rdAppId(TestHost.save(agent).getString("id"));
        assertForbidden(() -> data.checkThirdACL("/v2/data/acl/a"), "代理用户");
        rc.setApi3rdAppId(TestHost.save(off).getString("id"));
        assertForbidden(() -> data.checkThirdACL("/v2/data/acl/a"), "data_acl_off");
        rc.setApi3rdAppId(TestHost.save(old).getString("id"));
        assertForbidden(() -> data.checkThirdACL("/v2/data/acl/a"), "stopDate");
    }

    // Object field name of an API parameter, fallbacks.
    @Test
    void objectFieldNameOfApiParameter() {
        long apiId = ID.genLongId();
        // The row goes straight into the parameter table under a new id, with no API record behind
        // it.
        DB.execute(DBRoute.basedata, "insert into t_open_apibodyentry (fid, fparamname, fobjpropname) values (?, ?, ?)",
                new Object[]{apiId, "billNo", "billno"});
        assertEquals("billno", data.findObjectFieldName(apiId, "billNo"));
        // Fallbacks: an unmapped name, a null api id or an empty name each returns the name that
        // was passed in.
        assertEquals("other", data.findObjectFieldName(apiId, "other"));
        assertEquals("billNo", data.findObjectFieldName(null, "billNo"));
        assertEquals("", data.findObjectFieldName(apiId, ""));
    }
}
