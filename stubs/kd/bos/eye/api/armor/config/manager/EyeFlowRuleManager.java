// Stand-in for the host platform: the monitoring system's flow-limit rule store; rules kept in memory by resource.
package kd.bos.eye.api.armor.config.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.armor.vo.FlowRuleVo;

public class EyeFlowRuleManager {

    private static final ArmorDataSource DATA_SOURCE = new ArmorDataSource();

    public static ArmorDataSource getArmorDataSource() {
        return DATA_SOURCE;
    }

    public static class ArmorDataSource {

        /** The module's rule group: asking for it lists every rule of the store. */
        public static final String GROUP = "OpenApi";

        /** Request type of a rule update that deletes the rule. */
        public static final int REQUEST_TYPE_DELETE = 3;

        private final Map<String, FlowRuleVo> rules = new ConcurrentHashMap<>();

        /** The rule of that resource (empty list when none), or all rules for the group name. */
        public <T> List<T> getRule(String resource, Class<T> clazz) {
            List<T> list = new ArrayList<>();
            for (FlowRuleVo rule : rules.values()) {
                if (GROUP.equals(resource) || rule.getResource().equals(resource)) {
                    list.add(clazz.cast(rule));
                }
            }
            return list;
        }

        /** Adds or replaces the rule of its resource; request type 3 deletes it. */
        public void updateRule(FlowRuleVo rule) {
            if (rule.getRequestType() == REQUEST_TYPE_DELETE) {
                rules.remove(rule.getResource());
            } else {
                rules.put(rule.getResource(), rule);
            }
        }

        public void updateRuleLs(List<FlowRuleVo> rules) {
            for (FlowRuleVo rule : rules) {
                updateRule(rule);
            }
        }
    }
}
