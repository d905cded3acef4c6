/*
 * Turns annotation text into an ILocaleString. Text is read as multilingual only when it is a JSON
 * object whose keys all look like language codes. Any other text leaves the map empty, and then
 * every language gets the original text. getLocaleValue chooses a language from the JVM default
 * locale.
 */
package kd.bos.openapi.common.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 注解中的多语言文本。文本可以是普通文本（各语言同值），或语言到文本的 JSON 对象，
 * 如 {"zh_CN":"名称","en_US":"Name"}。
 */
public class AnnotationMulLangUtil {

    private static final String DEFAULT_LANG = "zh_CN";

    /**
     * Matches codes such as "zh_CN" or "en_US", but not "zh" or "en-US"; a single key like that
     * makes the whole object plain text.
     */
    private static final Pattern LANG_CODE = Pattern.compile("[a-z]{2}_[A-Z]{2}");

    private AnnotationMulLangUtil() {
    }

    public static ILocaleString getLocaleString(String text) {
        AnnotationLocaleString result = new AnnotationLocaleString(text);
        // Null is treated as empty only for the brace test; the result still wraps the original
        // null.
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                JSONObject json = JSON.parseObject(trimmed);
                // 键都是语言代码时才是多语言文本，否则（如 JSON 示例）按普通文本处理
                if (json.keySet().stream().allMatch(key -> LANG_CODE.matcher(key).matches())) {
                    for (Map.Entry<String, Object> entry : json.entrySet()) {
                        if (entry.getValue() != null) {
                            // Null values are skipped, and the other values are stored through
                            // toString, so a number such as 5 becomes "5".
                            result.put(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // 不是多语言 JSON，按普通文本处理
                result.clear();
            }
        }
        // For "{}" the key test passes but no entry is added, so the map stays empty and the raw
        // "{}" is used as the value.
        return result;
    }

    /**
     * 语言 -> 文本；没有分语言的文本时各语言都取原文
     */
    private static class AnnotationLocaleString extends HashMap<String, String> implements ILocaleString {

        private static final long serialVersionUID = 1L;

        private final String text;

        AnnotationLocaleString(String text) {
            this.text = text;
        }

        @Override
        public String getLocaleValue() {
            if (isEmpty()) {
                return text;
            }
            // Lookup order with default locale en_GB: the exact key "en_GB", then any key that
            // starts with "en" (such as "en_US"), then "zh_CN", then whatever value the HashMap
            // iterates first.
            Locale locale = Locale.getDefault();
            String value = get(locale.toString());
            if (value == null) {
                value = entrySet().stream().filter(e -> e.getKey().startsWith(locale.getLanguage()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
            }
            if (value == null) {
                value = containsKey(DEFAULT_LANG) ? get(DEFAULT_LANG) : values().iterator().next();
            }
            return value;
        }
    }
}
