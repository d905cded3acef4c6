/*
 * Tests the scripting layer: #{...} expressions for relative dates, the tenant and string
 * functions, <% %> scripts that read $data and call registered helpers, compiled scripts bound to
 * named variables, lookup of an API's in and out scripts by url, and checkParam's tracing of call
 * arguments. Each test enters the test host first. APIs are saved into openapi_apilist wherever a
 * lookup by url is needed.
 */
package kd.bos.openapi.base.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;

class ScriptTest {

    @BeforeEach
    void setUp() {
        TestHost.enter();
    }

    @Test
    void expressionsGiveDatesTenantAndTrimmedFields() {
        Map<String, Object> data = Map.of("code", "A-1-A", "amount", "12.00");
        long now = System.currentTimeMillis();
        long t = ((Timestamp) OpenApiScriptUtil.handleExpr("#{now}", data)).getTime();
        // A 5-second margin absorbs the delay between reading the clock and evaluating #{now}.
        assertTrue(Math.abs(t - now) < 5000);
        t = ((Timestamp) OpenApiScriptUtil.handleExpr("#{now-2hour}", data)).getTime();
        // now-2hour is 7,200,000 ms before now, so t - now + 7,200,000 should be close to 0.
        assertTrue(Math.abs(t - now + 7200000) < 5000);
        // today plus or minus a unit gives the start of that local day, and a space before the
        // unit ("1 month") is accepted.
        assertEquals(Timestamp.valueOf(LocalDate.now().plusDays(1).atStartOfDay()),
                OpenApiScriptUtil.handleExpr("#{today+1day}", data));
        assertEquals(Timestamp.valueOf(LocalDate.now().minusMonths(1).atStartOfDay()),
                OpenApiScriptUtil.handleExpr("#{today-1 month}", data));
        assertEquals("openapi", OpenApiScriptUtil.handleExpr("#{tenantId}", data));
        // Arguments come in [from],[to] pairs: "-" becomes "_" and "A" becomes "B", so "A-1-A"
        // turns into "B_1_B".
        assertEquals("B_1_B", OpenApiScriptUtil.handleExpr("#{replace(code,[-],[_],[A],[B])}", data));
        // Each bracketed suffix is trimmed from the right, so "12.00" loses ".00" and becomes
        // "12".
        assertEquals("12", OpenApiScriptUtil.handleExpr("#{rtrim(amount,[.00],[.0])}", data));
        assertEquals("plain", OpenApiScriptUtil.handleExpr("plain", data));
        // An unpaired replace argument, the unknown unit "decade" and the unknown keyword
        // "yesterday" are each rejected.
        assertThrows(IllegalArgumentException.class, () -> OpenApiScriptUtil.handleExpr("#{replace(code,[-])}", data));
        assertThrows(IllegalArgumentException.class, () -> OpenApiScriptUtil.handleExpr("#{now+1decade}", data));
        assertThrows(IllegalArgumentException.class, () -> OpenApiScriptUtil.handleExpr("#{yesterday}", data));
    }

    @Test
    void scriptsRunWithDataAndRegisteredFunctions() {
        Map<String, Object> data = new HashMap<>();
        data.put("qty", 21);
        // $data is the map passed in, so 21 × 2 gives 42.
        assertEquals(42, ((Number) OpenApiScriptUtil.handleExpr("<% $data.qty * 2 %>", data)).intValue());
        assertEquals("YWJj", OpenApiScript.eval("Base64Encode('abc')"));
        // The FJ_WriteMapNullValue flag keeps the null-valued key in the output.
        assertEquals("{\"n\":null}", OpenApiScript.eval("JSONToolKit.toJSONString(JSONToolKit.parse('{\"n\":null}'), FJ_WriteMapNullValue)"));
        // Compiled once, then evaluated with x bound to a map whose two items give "2:b".
        OpenApiScript script = OpenApiScript.compile("x.items.length + ':' + x.items[1]");
        assertEquals("2:b", OpenApiScript.eval(script, "x", Map.of("items", List.of("a", "b"))));
        assertTrue(OpenApiScriptUtil.isEmptyScript(OpenApiScript.compile("  ")));

        // The message given to ThrowToolKit comes back unchanged inside a SCRIPT_ERROR.
        OpenApiException thrown = assertThrows(OpenApiException.class,
                () -> OpenApiScriptUtil.handleExpr("<% ThrowToolKit.throwException('no stock') %>", data));
        assertEquals(ApiErrorCode.SCRIPT_ERROR, thrown.getErrorCode());
        assertEquals("no stock", thrown.getMessage());
        thrown = assertThrows(OpenApiException.class, () -> OpenApiScriptUtil.parseScript("1 + 1", data));
        assertEquals(ApiErrorCode.SCRIPT_ERROR, thrown.getErrorCode());
    }

    @Test // in/out scripts of known APIs; a VARIABLE resource's alias is its run variable
    void apiInAndOutScriptsPassDataOfKnownApis() {
        // A plain API of service type 2 with no scripts, so the in and out scripts return the very
        // same object (assertSame).
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", "runtime_echo");
        api.set("urlformat", "runtime/script/echo");
        api.set("version", "2");
        api.set("apiservicetype", 2);
        api.set("httpmethod", "1");
        TestHost.save(api);
        OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
        Map<String, Object> req = Map.of("a", 1);
        assertSame(req, service.parseInScript("runtime/script/echo", req, Collections.emptyMap(), Collections.emptyMap()));
        assertSame(req, service.parseOutScript("runtime/script/echo", null, null, null, req, null));
        // A service type 4 API whose prescript uses "amount". That is the alias of a VARIABLE
        // resource referring to qty.
        DynamicObject scriptApi = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        scriptApi.set("urlformat", "runtime/script/double");
        scriptApi.set("version", "2");
        scriptApi.set("apiservicetype", 4);
        scriptApi.set("prescript_tag", "amount * 2");
        TestHost.addRow(scriptApi, "resourceentity", "resalias", "amount", "rescategory", "VARIABLE", "resref", "qty");
        TestHost.save(scriptApi);
        OpenApiScript pre = OpenApiDataUtil.getApiModelFromCache("runtime/script/double").getApiScript();
        // qty 21 is bound as amount, so amount * 2 gives 42.
        assertEquals(42, ((Number) pre.eval(Map.of("qty", 21))).intValue());
        // A url with no API behind it is refused as HTTP_NOT_FOUND.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> service.parseInScript("runtime/script/none", req, null, null));
        assertEquals(ApiErrorCode.HTTP_NOT_FOUND, e.getErrorCode());
    }

    @Test
    void checkParamTagsEachArgumentOrRefusesWrongCount() {
        Map<String, String> tags = new HashMap<>();
        // The span captures each tag in the map so that the test can inspect them.
        TraceSpan span = new TraceSpan() {
            @Override
            public void addTag(String key, String value) {
                tags.put(key, value);
            }
        };
        // Each argument is tagged under its matching name in JSON form: "t_a" becomes "\"t_a\""
        // and the list becomes "[1,2]".
        OpenApiScriptUtil.checkParam(span, "query", new Object[]{"t_a", List.of(1, 2)}, "sql", "values");
        assertEquals(Map.of("sql", "\"t_a\"", "values", "[1,2]"), tags);
        // One argument for two names is refused with Data_Invalid, and the message starts with the
        // method name.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> OpenApiScriptUtil.checkParam(span, "query", new Object[]{"t_a"}, "sql", "values"));
        assertEquals(ApiErrorCode.Data_Invalid, e.getErrorCode());
        assertTrue(e.getMessage().startsWith("query"));
    }
}
