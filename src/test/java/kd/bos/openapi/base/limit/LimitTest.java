/*
 * Tests how flow-limit rules are kept in step across three places: the account's rule config
 * tables, the platform rule service reached through DispatchApiServiceHelper, and the monitor's
 * rule data source. Resource names are built as "OpenApi_1001_third_" followed by a third-app id
 * or prefix. Parts of those names come from ID.genLongId, so rules left by earlier runs don't
 * collide. Each test changes rules through LimitFlowRuleConfigUtil and reads them back by resource
 * name.
 */
package kd.bos.openapi.base.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.id.ID;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LimitTest {

    @BeforeEach
    void setUp() {
        TestHost.enter();
    }

    @Test
    void thirdAppRuleIsCreatedUpdatedAndDeletedOnPlatform() {
        String third = String.valueOf(ID.genLongId());
        String res = "OpenApi_1001_third_" + third;
        // A count of 0 is expected to leave no platform rule.
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, third, 0);
        assertNull(platformRule(res));
        // A count of 10 creates the rule with the add request type and the limit app "default".
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, third, 10);
        FlowRule rule = platformRule(res);
        assertEquals(10, rule.getCount());
        assertEquals(LimitFlowRuleConfigUtil.REQUEST_TYPE_ADD, rule.getRequestType());
        assertEquals("default", rule.getLimitApp());
        // A later count of 20 changes the existing rule, so its request type becomes update.
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, third, 20);
        assertEquals(20, platformRule(res).getCount());
        assertEquals(LimitFlowRuleConfigUtil.REQUEST_TYPE_UPDATE, platformRule(res).getRequestType());
        // A count of -1 removes the rule from the platform.
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, third, -1);
        assertNull(platformRule(res));
    }

    @Test
    void strategyDetailsAreAddedUpdatedAndDeletedInMonitor() {
        String p = "runtime_" + ID.genLongId() + "_";
        // Seeds rules for A and B in the monitor before the strategy exists, so the strategy
        // update meets existing rules.
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, p + "A", 3, 10);
        LimitFlowRuleConfigUtil.updateFlowRule(TestHost.ACCOUNT, p + "B", 3, 10);
        String resA = "OpenApi_1001_third_" + p + "A";
        String resB = "OpenApi_1001_third_" + p + "B";
        String resC = "OpenApi_1001_third_" + p + "C";
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("openapi_limit_strategy");
        strategy.set("count", 50);
        strategy.set("statinterval", 60);
        strategy.set("resourcetype", "0");
        // The strategy lists B and C but not A. Its count of 50 and interval of 60 are what the
        // updated rules should carry.
        TestHost.addRow(strategy, "limitentryentity", "third", third(2L), "resource", resB);
        TestHost.addRow(strategy, "limitentryentity", "third", third(3L), "resource", resC);
        TestHost.save(strategy);

        // The second argument lists the resources previously tied to the strategy as "1@A,2@B". A,
        // no longer in the strategy, is removed; B is updated; C, which is new, is added.
        LimitFlowRuleConfigUtil.updateFlowRule(String.valueOf(strategy.getLong("id")), "1@" + resA + ",2@" + resB);
        assertTrue(monitorRules(resA).isEmpty());
        FlowRuleVo b = monitorRules(resB).get(0);
        FlowRuleVo c = monitorRules(resC).get(0);
        assertEquals(50, b.getCount());
        assertEquals(60, b.getStatInterval());
        assertEquals(LimitFlowRuleConfigUtil.REQUEST_TYPE_UPDATE, b.getRequestType());
        assertEquals(50, c.getCount());
        assertEquals(LimitFlowRuleConfigUtil.REQUEST_TYPE_ADD, c.getRequestType());

        // An unknown strategy id with an empty resource list is refused with Data_Invalid.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> LimitFlowRuleConfigUtil.updateFlowRule(String.valueOf(ID.genLongId()), ""));
        assertEquals(ApiErrorCode.Data_Invalid, e.getErrorCode());
    }

    @Test
    void accountRulesMissingInMonitorAreSynced() {
        String p = "OpenApi_1001_third_sync" + ID.genLongId();
        // "kept" already has a monitor rule with count 3, so the sync must not overwrite it.
        LimitFlowRuleConfigUtil.updateFlowRuleByResourceId(p + "kept", 3, 5);
        long config = ID.genLongId();
        // Config R1 carries 8 and 30, which the synced rule is expected to show as count and
        // interval. R0 below carries 0 in that position.
        DB.execute(DBRoute.basedata, "insert into t_open_rule_config values (?, 'R1', ?, '0', 8, 0, '0', '1', 30)",
                new Object[]{config, config});
        long zero = ID.genLongId();
        DB.execute(DBRoute.basedata, "insert into t_open_rule_config values (?, 'R0', ?, '0', 0, 0, '0', '1', 30)",
                new Object[]{zero, zero});
        // "new" and "kept" point to R1, and "zero" points to R0.
        String[][] details = {{"new", String.valueOf(config)}, {"kept", String.valueOf(config)}, {"zero", String.valueOf(zero)}};
        for (String[] d : details) {
            DB.execute(DBRoute.basedata, "insert into t_open_rule_config_detail values (?, ?, ?, 1, 0, 'default', 'default')",
                    new Object[]{ID.genLongId(), Long.valueOf(d[1]), p + d[0]});
        }

        // After sync, "new" is added with 8 and 30, "kept" keeps its count of 3, and "zero" gets
        // no rule because its config count is 0.
        LimitFlowRuleConfigUtil.syncFlowRuleVo();
        FlowRuleVo added = monitorRules(p + "new").get(0);
        assertEquals(8, added.getCount());
        assertEquals(30, added.getStatInterval());
        assertEquals(LimitFlowRuleConfigUtil.REQUEST_TYPE_ADD, added.getRequestType());
        assertEquals(3, monitorRules(p + "kept").get(0).getCount());
        assertTrue(monitorRules(p + "zero").isEmpty());
    }

    private static DynamicObject third(long id) {
        // An unsaved app object with a forced id, used only as the third-app reference on a
        // strategy entry row.
        DynamicObject app = TestHost.newApp("runtime_limit");
        app.set("id", id);
        return app;
    }

    private static FlowRule platformRule(String resource) {
        // Returns null when the platform holds no rule for the resource, which the tests assert
        // after a count of 0 or -1.
        return (FlowRule) DispatchApiServiceHelper.invokeApiService("api", "FlowRuleService", "findRuleByResource", new Object[]{resource});
    }

    private static List<FlowRuleVo> monitorRules(String resource) {
        return EyeFlowRuleManager.getArmorDataSource().getRule(resource, FlowRuleVo.class);
    }
}
