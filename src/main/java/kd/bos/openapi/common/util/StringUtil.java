/*
 * Null-tolerant string helpers: emptiness checks, splitting on commas, trimming and cutting to a
 * length.
 */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only text is not empty here.
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 逗号分隔的文本转为列表（去掉各项首尾空白和空项）
     */
    public static List<String> strToList(String s) {
        List<String> list = new ArrayList<>();
        if (isEmpty(s)) {
            return list;
        }
        // " a, ,b," gives [a, b]; blank items are dropped.
        for (String item : s.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * 去掉首尾空白并截取到最大长度，null 仍为 null
     */
    public static String trim(String s, int maxLength) {
        // Trims before cutting: "  abcdef " with 3 gives "abc".
        return s == null ? null : substring(s.trim(), maxLength);
    }

    /**
     * 截取到最大长度，null 仍为 null
     */
    public static String substring(String s, int maxLength) {
        // maxLength 0 gives ""; a negative maxLength throws when s is not empty.
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
