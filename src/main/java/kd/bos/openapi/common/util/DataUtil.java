/*
 * Loose conversion of values to numbers, strings, dates and timestamps.
 */
package kd.bos.openapi.common.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 数据转换
 */
public class DataUtil {

    /**
     * Single letters take one or two digits, so "2024-3-5" and "2024-03-05" both parse.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("y-M-d");

    private DataUtil() {
    }

    /**
     * 转为 int：null 或空串为 0，非数字抛出 NumberFormatException
     */
    public static int i(Object value) {
        // The cast keeps only the low 32 bits, so values outside the int range wrap around.
        return (int) l(value);
    }

    /**
     * 转为 long：null 或空串为 0，非数字抛出 NumberFormatException
     */
    public static long l(Object value) {
        if (value instanceof Number) {
            // Decimals are cut toward zero: 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        // BigDecimal accepts "12.7" (giving 12) and "1e3" (giving 1000); whitespace around the
        // number is trimmed first.
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 解析 yyyy-MM-dd 或 yyyy/MM/dd 形式的日期
     */
    public static LocalDate localDate(String text) {
        // Null text throws NullPointerException; a bad date throws DateTimeParseException, so
        // "2024/3/5" becomes "2024-3-5" and parses.
        return LocalDate.parse(text.trim().replace('/', '-'), DATE_FORMATTER);
    }

    /**
     * 当天零点的时间戳
     */
    public static Timestamp toTimestamp(LocalDate date) {
        // Midnight is taken in the JVM default time zone.
        return Timestamp.valueOf(date.atStartOfDay());
    }
}
