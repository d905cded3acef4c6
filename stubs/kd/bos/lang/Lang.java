// Stand-in for the host platform: a language of the platform (zh_CN, en_US...); parsed from locale strings.
package kd.bos.lang;

import java.util.Locale;

public class Lang {

    private final String name;

    private Lang(String name) {
        this.name = name;
    }

    /** The language of a locale string such as zh_CN or zh-cn; null when there is none. */
    public static Lang from(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return null;
        }
        String[] parts = locale.trim().split("[_-]");
        String name = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length > 1) {
            name += "_" + parts[1].toUpperCase(Locale.ROOT);
        }
        return new Lang(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
