/*
 * Turns configured field values into runtime values: strings shaped #{...} are read as built-in
 * expressions, and strings shaped <%...%> are compiled and run as scripts through OpenApiScript.
 * Expressions cover the current time and date, the tenant id, time offsets such as #{now-3day},
 * and literal text replacement or suffix removal on a field of the data map. isExprScript tells
 * whether a value needs this handling, and handleExpr sends it to translate or handleScript. A
 * malformed expression raises IllegalArgumentException, and a script without the <% %> delimiters
 * raises OpenApiException.
 */
package kd.bos.openapi.base.script;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.trace.TraceSpan;

/**
 * @description OpenApi的对于脚本操作的工具类
 */
public class OpenApiScriptUtil {

    protected static final Log LOG = LogFactory.getLog(OpenApiScriptUtil.class);

    private static final String VAR_NAME = "$api";

    static {
        // Triggers OpenApiScript's static setup before any script here is compiled.
        OpenApiScript.init();
    }

    public static Map<String, Object> parseInScript(String url, Map<String, Object> reqData,
        Map<String, String> queryString, Map<String, String> reqHeaders) {
        OpenApiScript inScript = OpenApiDataUtil.getApiModelFromCache(url).getInScript();
        if (inScript == null) {
            return reqData;
        }
        return null;
    }

    public static Object parseOutScript(String url, Map<String, Object> reqData,
        Map<String, String> queryString, Map<String, String> reqHeaders, Object respData,
        Map<String, String> respHeaders) {
        OpenApiScript outScript = OpenApiDataUtil.getApiModelFromCache(url).getOutScript();
        if (outScript == null) {
            return respData;
        }
        return null;
    }

    public static void checkParam(TraceSpan traceSpan, String functionName, Object[] args, String... paramNames) {
        // A null varargs array is treated as no parameter names.
        if (paramNames == null) {
            paramNames = new String[0];
        }
        // The argument count must equal the name count exactly; otherwise an OpenApiException with
        // Data_Invalid that names the function is thrown.
        if (args.length != paramNames.length) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String
                .format(ResManager.loadKDString("%s： 参数个数不匹配。", "OpenApiScriptUtil_0",
                    "bos-open-base"), functionName));
        }
        for (int i = 0; i < paramNames.length; i++) {
            String key = paramNames[i];
            // Each argument is serialized to JSON and added to the trace span as a tag under its
            // parameter name, in order.
            String value = OpenJsonUtil.toJson(args[i]);
            traceSpan.addTag(key, value);
        }
    }

    public static boolean isEmptyScript(OpenApiScript script) {
        if (script == null) {
            return true;
        }
        // Spaces are removed before the comparison, so a program whose text form is (EOF) with any
        // spacing counts as empty.
        if ("(EOF)".equals(script.toString().replace(" ", ""))) {
            return true;
        }
        return false;
    }

    public static boolean isExprScript(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        // Surrounding whitespace is ignored here, but handleExpr does not trim, so a padded string
        // passed to handleExpr comes back unchanged.
        String str = ((String) obj).trim();
        // 表达式
        if (str.startsWith("#{") && str.endsWith("}")) {
            return true;
        }
        // 脚本
        if (str.startsWith("<%") && str.endsWith("%>")) {
            return true;
        }
        return false;

    }

    public static Object handleExpr(String str, Map<String, Object> data) {
        // 表达式
        if (str.startsWith("#{") && str.endsWith("}")) {
            return translate(str, data);
        }

        // 脚本
        if (str.startsWith("<%") && str.endsWith("%>")) {
            return handleScript(str, data);
        }
        // A string matching neither form is returned as it is.
        return str;
    }

    private static Object translate(String s, Map<String, Object> data) {
        // 默认值
        if ("#{now}".equals(s)) {
            return java.sql.Timestamp.valueOf(LocalDateTime.now());
        }
        if ("#{today}".equals(s)) {
            return DataUtil.toTimestamp(LocalDate.now());
        }
        if ("#{tenantId}".equals(s)) {
            // 租户ID
            return RequestContext.get().getTenantId();
        }

        // The offset starts at index 5, just after "#{now", so the sign stays with the number:
        // #{now-3day} gives "-3" and subtracts three days.
        if (s.startsWith("#{now-") || s.startsWith("#{now+")) {
            LocalDateTime localDateTime = parseLocalDateTime(LocalDateTime.now(), s, 5);
            return java.sql.Timestamp.valueOf(localDateTime);
        }

        // Index 7 skips "#{today"; the shifted date is converted by DataUtil.toTimestamp.
        if (s.startsWith("#{today-") || s.startsWith("#{today+")) {
            LocalDate localDate = parseLocalDate(LocalDate.now(), s, 7);
            return DataUtil.toTimestamp(localDate);
        }

        if (s.startsWith("#{replace(")) {
            return replaceSubString(s, data);
        }

        if (s.startsWith("#{rtrim(")) {
            return rtrim(s, data);
        }

        // Any other #{...} form is rejected.
        throw new IllegalArgumentException(s);
    }

    /**
     * 执行脚本语言
     *
     * @param str
     *            脚本语言
     * @param data
     *            执行数据，变量名为$data
     */
    private static Object handleScript(String str, Map<String, Object> data) {
        // 初始化执行环境
        Map<String, Object> ctx = new HashMap<>(1);
        // The data map is visible to the script as $data, and the same map is used both to compile
        // and to run.
        ctx.put("$data", data);
        OpenApiScript script = parseScript(str, ctx);
        Object result = script.eval(ctx);
        return result;
    }

    /**
     * 模板转中脚本
     *
     * @param expr
     *            脚本模板
     * @param ctx
     *            执行环境
     */
    public static OpenApiScript parseScript(String expr, Map<String, Object> ctx) {
        // Because the string starts with "<%", start is always 0, and the last "%>" ends the body;
        // for example "<%$data.x%>" yields "$data.x".
        if (expr.startsWith("<%") && expr.endsWith("%>")) {
            int start = expr.indexOf("<%");
            int end = expr.lastIndexOf("%>");
            String scriptStr = expr.substring(start + 2, end);
            return OpenApiScript.compile(scriptStr, ctx);
        } else {
            throw new OpenApiException(ApiErrorCode.SCRIPT_ERROR, "The script pattern is “ <%xxx%> ”",
                    new Object[0]);
        }
    }

    private static LocalDateTime parseLocalDateTime(LocalDateTime now, String s, int startIndex) {
        // The unit is read from the closing suffix, and the number is whatever lies between
        // startIndex and that suffix with all spaces removed. So "#{now+ 2 hour}" adds two hours,
        // and an amount that is not a number makes Long.parseLong throw NumberFormatException.
        if (s.endsWith("day}")) {
            int i = s.indexOf("day}");
            long days = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusDays(days);
        }
        if (s.endsWith("hour}")) {
            int i = s.indexOf("hour}");
            long hours = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusHours(hours);
        }

        if (s.endsWith("minute}")) {
            int i = s.indexOf("minute}");
            long minutes = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusMinutes(minutes);
        }

        if (s.endsWith("month}")) {
            int i = s.indexOf("month}");
            long months = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusMonths(months);
        }

        if (s.endsWith("year}")) {
            int i = s.indexOf("year}");
            long years = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusYears(years);
        }

        if (s.endsWith("week}")) {
            int i = s.indexOf("week}");
            long weeks = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusWeeks(weeks);
        }
        throw new IllegalArgumentException("“" + s + "”" + " is illegal");
    }

    /**
     * Date offsets accept only day, month, year and week; hour or minute with #{today...} falls
     * through to the exception.
     */
    private static LocalDate parseLocalDate(LocalDate now, String s, int startIndex) {
        if (s.endsWith("day}")) {
            int i = s.indexOf("day}");
            long days = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusDays(days);
        }

        if (s.endsWith("month}")) {
            int i = s.indexOf("month}");
            long months = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusMonths(months);
        }

        if (s.endsWith("year}")) {
            int i = s.indexOf("year}");
            long years = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusYears(years);
        }

        if (s.endsWith("week}")) {
            int i = s.indexOf("week}");
            long weeks = Long.parseLong(getTrim(s, startIndex, i));
            return now.plusWeeks(weeks);
        }
        throw new IllegalArgumentException("“" + s + "”" + " is illegal");
    }

    private static String getTrim(String s, int startIndex, int i) {
        // Spaces are removed anywhere in the amount, not just at the ends; Long.parseLong accepts
        // the leading + or - that remains.
        return s.substring(startIndex, i).replace(" ", "").trim();
    }

    // 格式：#{replace(field,[表达式],[表达式2],[表达式3],[表达式4])} 两两成对，依次将字段中每对的前一组替换为后一组
    private static Object replaceSubString(String s, Map<String, Object> data) {
        // Only the first '(', ',' and ')' are used, so the field name and the patterns cannot
        // contain a comma or a closing parenthesis.
        int i = s.indexOf('(');
        int j = s.indexOf(',');
        int k = s.indexOf(')');

        String[] patterns = s.substring(j + 1, k).trim().split(",");
        // An odd count would leave a pattern without a replacement.
        if (patterns.length % 2 == 1) {
            throw new IllegalArgumentException("“" + s + "”" + " is illegal");
        }

        String field = s.substring(i + 1, j).trim();
        // A field that is absent, or that converts to null, yields null instead of an error.
        String value = D.s(data.get(field));
        if (value == null) {
            return null;
        }

        for (i = 0; i < patterns.length; i += 2) {
            String regex = patterns[i].trim();
            String replacement = patterns[i + 1].trim();
            // The outer character on each side, the square bracket, is dropped, and the
            // replacement is literal text, not a regular expression; for example
            // #{replace(code,[-],[_])} turns A-B into A_B.
            String s1 = regex.substring(1, regex.length() - 1);
            String s2 = replacement.substring(1, replacement.length() - 1);
            value = value.replace(s1, s2);
        }

        return value;
    }

    // 格式：#{rtrim(field,[xx],[xxx])} 去掉尾部匹配到的第一组xx
    private static Object rtrim(String s, Map<String, Object> data) {
        int i = s.indexOf('(');
        int j = s.indexOf(',');
        int k = s.indexOf(')');

        // Candidates are tried in order, and the first one the value ends with is removed once;
        // for example #{rtrim(amt,[.00],[0])} turns 12.00 into 12.
        String[] patterns = s.substring(j + 1, k).trim().split(",");
        if (patterns.length < 1) {
            throw new IllegalArgumentException("“" + s + "”" + " is illegal");
        }

        String field = s.substring(i + 1, j).trim();
        String value = D.s(data.get(field));
        if (value == null) {
            return null;
        }

        for (i = 0; i < patterns.length; i++) {
            String regex = patterns[i].trim();
            String s1 = regex.substring(1, regex.length() - 1);
            if (value.endsWith(s1)) {
                // Since the value ends with s1, its last occurrence starts at that suffix, so
                // exactly the suffix is cut off.
                value = value.substring(0, value.lastIndexOf(s1));
                break;
            }

        }
        return value;
    }

}
