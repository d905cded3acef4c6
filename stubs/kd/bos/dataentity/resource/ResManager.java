// Stand-in for the host platform: the multi-language text resources; hands on to the given text itself.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    /**
     * The text (this host has one language), filled with the arguments when there are any: {@code {0}}-style
     * placeholders with MessageFormat, otherwise String.format.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }

    public static String loadKDString(String text, String resourceId, SubSystemType systemType, Object... args) {
        return loadKDString(text, resourceId, String.valueOf(systemType), args);
    }
}
