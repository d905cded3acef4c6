/*
 * Checks the data service for operation logs, per-API call statistics, system and extension
 * parameters, common config values and idempotency checks. Every test goes through one service
 * instance from the factory, after the test host has been entered. Written data is read back with
 * SQL on the log and base routes or with entity queries. System properties, app parameters and the
 * context input parameter that a test changes are reset in finally blocks, so other tests read the
 * defaults.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LogConfigTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test fetches the
     * service from the factory again.
     */
    private final OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();

    private RequestContext rc;

    @BeforeEach
    void enter() {
        rc = TestHost.enter();
    }

    /**
     * The request carries accessToken "tok123", which the log test expects to be masked as "***".
     * The digest templates read $data.number and $data.id, so the expected digests are "No A-1"
     * and "id=7".
     */
    private OpenApiLogModel logModel(String apiNumber) {
        OpenApiLogModel model = new OpenApiLogModel();
        model.setApiNumber(apiNumber);
        model.setStatus(true);
        model.setRequest("POST /v2/ops/bill\n{\"number\":\"A-1\",\"accessToken\":\"tok123\"}");
        model.setResponse("{\"id\":7}");
        model.setInDigestTemplate("No ${$data.number}");
        model.setOutDigestTemplate("id=${$data.id}");
        return model;
    }

    private List<DynamicObject> logs(String entity, String prop, Object value) {
        return QueryServiceHelper.query(entity, "*", new QFilter[]{new QFilter(prop, "=", value)});
    }

    /** The summary log of a trace, as the log database keeps it (table t_openapi_log_data). */
    private List<String> summaryLogs(String traceId) {
        // Flattens every matched row into one list, six columns per row, in select order: fid,
        // furl, frequest, findigest, foutdigest, fisbill. One row therefore gives a size of 6 with
        // the id at index 0, and two rows would give 12.
        return DB.query(DBRoute.log, "select fid, furl, frequest, findigest, foutdigest, fisbill from t_openapi_log_data where ftraceid = ?",
                new SqlParameter[]{new SqlParameter(":ftraceid", Types.VARCHAR, traceId)}, rs -> {
                    List<String> row = new ArrayList<>();
                    while (rs.next()) {
                        for (int i = 1; i <= 6; i++) {
                            row.add(rs.getString(i));
                        }
                    }
                    return row;
                });
    }

    @Test // summary log masked with digests, full log kept whole and masked; ignored API writes nothing
    void operationLogMasksTokenFillsDigestsAndKeepsFullLog() {
        // The trace id is the key summaryLogs filters on, so each write in this test uses its own
        // id.
        rc.setTraceId("ops-log-1");
        // The full log level is set only around the write and cleared at once, so it cannot leak
        // into later writes.
        System.setProperty("api_log_level", "full");
        try {
            service.writeApiOperationLog("/v2/ops/bill", logModel("ops_bill"));
        } finally {
            System.clearProperty("api_log_level");
        }
        List<String> log = summaryLogs("ops-log-1");
        // Exactly one summary row is expected. subList(1, 6) skips fid and checks the url, the
        // masked request, both digests and an fisbill of "0".
        assertEquals(6, log.size());
        assertEquals(Arrays.asList("/v2/ops/bill", "POST /v2/ops/bill\n{\"number\":\"A-1\",\"accessToken\":\"***\"}",
                "No A-1", "id=7", "0"), log.subList(1, 6));
        // The full-log entity row is looked up by the summary row's fid, so both records are
        // expected to share one id.
        List<DynamicObject> full = logs("openapi_log_detail", "id", Long.parseLong(log.get(0)));
        assertEquals("POST /v2/ops/bill\n{\"number\":\"A-1\",\"accessToken\":\"***\"}", full.get(0).getString("reqpara_tag"));

        rc.setTraceId("ops-log-2");
        // This API number is expected to write no summary row, so the second trace stays empty.
        service.writeApiOperationLog("/v2/ops/robot", logModel("getRobertHome"));
        assertTrue(summaryLogs("ops-log-2").isEmpty());
    }

    @Test // calls counted per day, API and app
    void statDataCountsCallsAndSuccesses() {
        // nanoTime gives an api id unlikely to match rows left by earlier runs.
        long apiId = System.nanoTime();
        OpenApiStatModel stat = new OpenApiStatModel();
        stat.setStatus(true);
        stat.setTimeCost(100);
        // The same model is written twice: first a success costing 100 ms, then, after changing
        // its fields, a failure costing 50 ms.
        service.writeApiStatData(apiId, stat);
        stat.setStatus(false);
        stat.setTimeCost(50);
        service.writeApiStatData(apiId, stat);
        long[] row = DB.query(DBRoute.base, "select fcnt, fsuccesscnt, ftimecost, fbillcnt from t_openapi_statdata where fapiid = ?",
                new SqlParameter[]{new SqlParameter(":fapiid", Types.BIGINT, apiId)},
                rs -> rs.next() ? new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)} : null);
        // fcnt is 2, fsuccesscnt is 1 because only the first call succeeded, ftimecost is 100 + 50
        // = 150, and fbillcnt is 0. A missing row would print "null".
        assertEquals("[2, 1, 150, 0]", Arrays.toString(row));
    }

    @Test // valid keys only, app parameters in dev mode, system properties otherwise, ext parameters
    void sysParametersAndExtParameters() {
        // quick_query is a key the service accepts and ops_unknown is not, so the second lookup
        // falls back to "d". extpara holds key=value pairs separated by semicolons.
        System.setProperty("quick_query", "sys");
        System.setProperty("ops_unknown", "x");
        System.setProperty("extpara", "ops_a=1;ops_b=2");
        try {
            assertEquals("sys", service.getSysParameter("quick_query", "d"));
            assertEquals("d", service.getSysParameter("ops_unknown", "d"));
            // The three-argument overload, given api_stat first, still resolves quick_query to the
            // system property value.
            assertEquals("sys", service.getSysParameter("api_stat", "quick_query", "d"));
            assertEquals("2", service.getSysExtPara("ops_b", "d"));
            assertEquals("d", service.getSysExtPara("ops_c", "d"));
            // The app parameter value "app" replaces the system property only once
            // api_sysconfig_dev is set to true.
            SystemParamServiceHelper.putAppParameter("W3NF+MX967M", "quick_query", "app");
            SystemParamServiceHelper.putAppParameter("W3NF+MX967M", "api_sysconfig_dev", "true");
            assertEquals("app", service.getSysParameter("quick_query", "d"));
        } finally {
            // The dev flag is turned back off, so the stored app value "app" no longer applies
            // once the properties are cleared.
            SystemParamServiceHelper.putAppParameter("W3NF+MX967M", "api_sysconfig_dev", "false");
            System.clearProperty("quick_query");
            System.clearProperty("ops_unknown");
            System.clearProperty("extpara");
        }
        // With the property cleared and dev mode off, neither source supplies quick_query, and the
        // default "d" comes back.
        assertEquals("d", service.getSysParameter("quick_query", "d"));
    }

    @Test // common config saved, replaced, read and found; bad type, key or missing value refused
    void commonConfigSetGetAndFind() {
        int type = CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN;
        CommonConfigUtil.setValue(type, "ops_plugin", "a.B");
        // A second set on the same type and key replaces the first, so "a.C" is read back.
        CommonConfigUtil.setValue(type, "ops_plugin", "a.C");
        assertEquals("a.C", CommonConfigUtil.getValue(type, "ops_plugin"));
        assertEquals("a.C", service.findCommonConfigValueBy(type, "ops_plugin", TestHost.ACCOUNT));
        // Type 0, an empty key and a key that was never set are each expected to be refused with
        // Data_Invalid.
        for (Object[] bad : new Object[][]{{0, "ops_plugin"}, {type, ""}, {type, "ops_missing"}}) {
            OpenApiException e = assertThrows(OpenApiException.class,
                    () -> service.findCommonConfigValueBy((int) bad[0], (String) bad[1], TestHost.ACCOUNT));
            assertEquals(ApiErrorCode.Data_Invalid, e.getErrorCode());
        }
    }

    @Test // a key or a body+query reused within the expiry is refused (true), a new one passes
    void idempotencyKeyReuseRefused() {
        // false means the call may go ahead: the first use of ops-k1 passes, reusing it is refused
        // with true, and the new key ops-k2 passes.
        assertFalse(service.checkIdempotency("/v2/ops/idem", "ops-k1"));
        assertTrue(service.checkIdempotency("/v2/ops/idem", "ops-k1"));
        assertFalse(service.checkIdempotency("/v2/ops/idem", "ops-k2"));

        // nanoTime in the body keeps it from matching a body stored by an earlier run.
        String body = "{\"ops\":" + System.nanoTime() + "}";
        // The same body with the same query is refused. The same body with a=2 instead of a=1
        // counts as new.
        assertFalse(service.checkIdempotency("/v2/ops/idem", stream(body), "a=1"));
        assertTrue(service.checkIdempotency("/v2/ops/idem", stream(body), "a=1"));
        assertFalse(service.checkIdempotency("/v2/ops/idem", stream(body), "a=2"));
        // With a null stream, the body is expected to come from the context input parameter, so
        // body plus a=2 is now a repeat and returns true.
        OpenApiContext.setInputParameter(body);
        try {
            assertTrue(service.checkIdempotency("/v2/ops/idem", null, "a=2"));
        } finally {
            OpenApiContext.setInputParameter(null);
        }
    }

    /**
     * Each call needs its own stream, because a stream can be read only once.
     */
    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
