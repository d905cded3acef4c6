/*
 * Exercises the billing checks, the full-log clean task and the cost-statistics task against the
 * test host, which is entered before each test. Rows are seeded through the same service calls the
 * product uses, such as writeApiOperationLog and TestHost.save. Their dates are then rewritten
 * with direct SQL so that each row falls inside or outside the window a task works on. Billing and
 * licence checks are switched on with system properties, and the finally block clears those
 * properties and the seeded summary row so that later tests see the defaults.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.task.OpenApiCaclCostTask;
import kd.bos.openapi.base.task.OpenApiFullLogCleanTask;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BillTaskTest {

    /**
     * Milliseconds in one day, 86,400,000, used by daysAgo to turn a day count into a time offset.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Context returned by TestHost.enter; tests change fields on it, such as the third-party app
     * id, and pass it to the tasks.
     */
    private RequestContext rc;

    @BeforeEach
    void enter() {
        rc = TestHost.enter();
    }

    /**
     * Takes fractional days because the cast to long happens after multiplying: daysAgo(0.5) goes
     * back 43,200,000 ms, and daysAgo(60) goes back 5,184,000,000 ms.
     */
    private static Date daysAgo(double days) {
        return new Date(System.currentTimeMillis() - (long) (days * DAY));
    }

    /** Logs a call the way the product does, then ages it to the given operation date. */
    private static void logCall(String url, Date opdate, long timecost) {
        OpenApiLogModel model = new OpenApiLogModel();
        model.setApiNumber("ops_task");
        model.setStatus(true);
        model.setTimeCost(timecost);
        OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(url, model);
        // The row is found by url and timecost, so two calls to the same url need different
        // timecosts, or both rows take the later date. This is why the tests pair 10 with 20 and
        // 20000 with 30000.
        DB.execute(DBRoute.log, "update t_openapi_log_data set fopdate = ? where furl = ? and ftimecost = ?",
                new Object[]{opdate, url, timecost});
    }

    private static int logRows(String url) {
        // The row handler yields -1 when the result set holds no row, so -1 is never a real count.
        return DB.query(DBRoute.log, "select count(*) from t_openapi_log_data where furl = ?",
                new SqlParameter[]{new SqlParameter(":furl", Types.VARCHAR, url)},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * pairs alternates property name and value. An odd length fails at pairs[i + 1], and a name
     * that is not a String fails the cast. The result is what TestHost.save returns, and tests
     * read its "id".
     */
    private static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return TestHost.save(obj);
    }

    private static List<DynamicObject> find(String entity, String prop, Object value) {
        // Selects every field of the rows whose prop equals value; an empty list means no row
        // matched.
        return QueryServiceHelper.query(entity, "*", new QFilter[]{new QFilter(prop, "=", value)});
    }

    @Test // billing on counts calls of self-registered apps only, and the refusing licence server blocks them
    void billingOnRefusedByLicence() {
        OpenApiBillService bill = OpenApiDataServiceFactory.getOpenApiBillService();
        // The ordinary app is saved without the preset flag, so billing can apply to it. The
        // preset app below is the contrast case.
        DynamicObject app = TestHost.save(TestHost.newApp("ops_billapp"));
        DynamicObject preset = TestHost.newApp("ops_preset");
        preset.set("preset", true);
        TestHost.save(preset);
        rc.setApi3rdAppId(app.getString("id"));
        // With no billing property set yet, billing is expected to be off for the ordinary app.
        assertFalse(bill.getBillEnabledByApi3rdAppId());
        long time = System.currentTimeMillis();
        // Switches on billing, a credit count of 3 and the per-business-object licence check; all
        // three are cleared in finally.
        System.setProperty("OpenApi.Bill.Enabled", "true");
        System.setProperty("OpenApi.Bill.CreditCount", "3");
        System.setProperty("OpenApi.BizObj.LicEnabled", "true");
        try {
            assertTrue(bill.getBillEnabledByApi3rdAppId());
            // Seeds a type-11 summary row keyed by the current time so that finally can delete
            // exactly this row. Its fbillcnt of 3 equals the credit count of 3 set above.
            DB.execute(DBRoute.basedata, "insert into t_openapi_statdata_sum(ftype, ftime, fcnt, fsuccesscnt, fbillcnt) values (11, ?, ?, ?, 3)",
                    new Object[]{time, bill.getBillLicenseNumber(), bill.getBillCreditCount()});
            OpenApiBillServiceImpl impl = (OpenApiBillServiceImpl) bill;
            impl.getBillModelFromCache(true);
            // The refusal is expected as Data_NoAuth with HTTP 403 and the balance message.
            // Passing e.getMessage() as the assertion text shows the actual message when the check
            // fails.
            OpenApiException e = assertThrows(OpenApiException.class, impl::checkAppBillLicense);
            assertEquals(ApiErrorCode.Data_NoAuth, e.getErrorCode());
            assertEquals(403, e.getHttpStatus());
            assertTrue(e.getMessage().contains("API流量余额不足"), e.getMessage());
            // With the business-object licence property on, this app and object pair is expected
            // to be refused with 403 and the licence message.
            e = assertThrows(OpenApiException.class, () -> impl.checkLicenseByAppAndBizObj("ops_app", "ops_obj", 1L));
            assertEquals(403, e.getHttpStatus());
            assertTrue(e.getMessage().contains("没有此业务对象的许可"), e.getMessage());
            // Switched to the preset app, billing reports off and the licence check returns true,
            // even though the seeded row is still there.
            rc.setApi3rdAppId(preset.getString("id"));
            assertFalse(bill.getBillEnabledByApi3rdAppId());
            assertTrue(impl.checkAppBillLicense());
        } finally {
            System.clearProperty("OpenApi.Bill.Enabled");
            System.clearProperty("OpenApi.Bill.CreditCount");
            System.clearProperty("OpenApi.BizObj.LicEnabled");
            DB.execute(DBRoute.basedata, "delete from t_openapi_statdata_sum where ftype = 11 and ftime = ?", new Object[]{time});
        }
    }

    @Test // the clean task removes written API logs and full logs older than the kept days, keeps recent ones
    void fullLogCleanTaskRemovesOldRows() {
        // Two summary rows share one url: one aged 60 days and one current. Their different
        // timecosts keep logCall's update from dating both rows.
        logCall("/v2/ops/clean", daysAgo(60), 10);
        logCall("/v2/ops/clean", new Date(), 20);
        // Full-log rows aged 10 days and 0 days, so only the older one should fall outside the
        // kept period.
        DynamicObject oldFull = saved("openapi_log_detail", "opdate", daysAgo(10), "reqpara_tag", "ops-old");
        DynamicObject newFull = saved("openapi_log_detail", "opdate", new Date(), "reqpara_tag", "ops-new");
        new OpenApiFullLogCleanTask().execute(rc, new HashMap<>());
        // Only the current summary row should remain after the clean task runs.
        assertEquals(1, logRows("/v2/ops/clean"));
        assertTrue(find("openapi_log_detail", "id", oldFull.getLong("id")).isEmpty());
        assertEquals(1, find("openapi_log_detail", "id", newFull.getLong("id")).size());
    }

    @Test // the cost task records yesterday's slow APIs from written logs with an alarm, skips fast ones, drops old cost data
    void costTaskRecordsSlowApis() {
        // Its urlformat matches the slow url, so the cost row can be linked back to this API's id
        // and name.
        DynamicObject api = saved("openapi_apilist", "number", "ops_slow", "name", "ops slow", "urlformat", "/v2/ops/slow");
        // Noon of yesterday in local time, which keeps the calls inside yesterday whatever hour
        // the test runs.
        Date yesterday = Date.from(LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Two slow calls, 20,000 and 30,000 ms, and one fast call of 2,000 ms, all dated
        // yesterday.
        logCall("/v2/ops/slow", yesterday, 20000);
        logCall("/v2/ops/slow", yesterday, 30000);
        logCall("/v2/ops/fast", yesterday, 2000);
        // A cost row created 40 days ago, which the task is expected to delete.
        DynamicObject oldCost = saved("openapi_costdata", "url", "/v2/ops/old", "createtime", daysAgo(40));
        new OpenApiCaclCostTask().execute(rc, new HashMap<>());
        List<DynamicObject> cost = find("openapi_costdata", "url", "/v2/ops/slow");
        assertEquals(1, cost.size());
        DynamicObject c = cost.get(0);
        // The average is (20000 + 30000) / 2 = 25000, the count is 2 and the maximum is 30000.
        // Joining them into one string makes a single assertion show all three values.
        assertEquals("25000 2 30000", c.getLong("avgcost") + " " + c.getLong("count") + " " + c.getLong("maxcost"));
        assertEquals(api.getLong("id"), c.getLong("apiid"));
        assertEquals("ops slow", c.getString("apiname"));
        assertTrue(find("openapi_costdata", "url", "/v2/ops/fast").isEmpty());
        assertTrue(find("openapi_costdata", "id", oldCost.getLong("id")).isEmpty());
        // The alarm is found by its content mentioning the slow url.
        assertTrue(QueryServiceHelper.query("openapi_alarmlog", "*", new QFilter[]{new QFilter("content", "like", "%/v2/ops/slow%")}).size() > 0);
    }
}
