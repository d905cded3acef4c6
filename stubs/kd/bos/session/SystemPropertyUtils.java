// Stand-in for the host platform: settings by tenant; hands on to Java system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    /** The setting {@code key} (a Java system property; one environment serves every tenant), or null. */
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    /** The setting {@code key} as an int, defaultValue when absent or not a number. */
    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
