// Stand-in for the host platform: service dispatch by service name; services of this JVM called by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.rule.FlowRule;

public class DispatchServiceHelper {

    /** Published services by name; cloud and app ids do not matter in this single JVM. */
    private static final Map<String, Object> SERVICES = Map.of(
            "FlowRuleService", new FlowRuleService(),
            "CustomApiService", new CustomApiService());

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + serviceName + " (cloud " + cloudId + ", app " + appId + ")");
        }
        return invoke(service, methodName, params);
    }

    /** Calls the public method of that name whose parameters take the arguments (trailing ones packed for varargs). */
    static Object invoke(Object target, String methodName, Object[] args) {
        Object[] given = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            int n = m.getParameterCount();
            if (!m.getName().equals(methodName)) {
                continue;
            }
            Object[] callArgs = given;
            if (m.isVarArgs() && given.length >= n - 1 && !(given.length == n
                    && (given[n - 1] == null || m.getParameterTypes()[n - 1].isInstance(given[n - 1])))) {
                callArgs = Arrays.copyOf(given, n);
                Object rest = Array.newInstance(m.getParameterTypes()[n - 1].getComponentType(), given.length - n + 1);
                for (int i = 0; i < given.length - n + 1; i++) {
                    Array.set(rest, i, given[n - 1 + i]);
                }
                callArgs[n - 1] = rest;
            } else if (given.length != n) {
                continue;
            }
            try {
                return m.invoke(target, callArgs);
            } catch (IllegalArgumentException e) {
                // argument types do not fit this overload
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " of " + target.getClass().getName()
                + " takes " + given.length + " such arguments");
    }

    /** The platform's flow-limit rules, kept in memory by resource. */
    public static class FlowRuleService {

        /** Request type of a rule update that deletes the rule. */
        public static final int REQUEST_TYPE_DELETE = 3;

        private final Map<String, FlowRule> rules = new ConcurrentHashMap<>();

        public FlowRule findRuleByResource(String resource) {
            return resource == null ? null : rules.get(resource);
        }

        /** Adds or replaces each rule by its resource; request type 3 deletes it. */
        public void updateRuleListService(List<FlowRule> list) {
            for (FlowRule rule : list) {
                if (rule.getRequestType() == REQUEST_TYPE_DELETE) {
                    rules.remove(rule.getResource());
                } else {
                    rules.put(rule.getResource(), rule);
                }
            }
        }
    }

    /** Runs custom API plugins: the named class, a new instance, that method. */
    public static class CustomApiService {

        public OpenApiResponse<Object> invokePlugin(String pluginClass, String method, Object... args)
                throws ReflectiveOperationException {
            Object plugin = Class.forName(pluginClass, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
            OpenApiResponse<Object> response = new OpenApiResponse<>();
            response.setData(invoke(plugin, method, args));
            response.setStatus(true);
            return response;
        }
    }
}
