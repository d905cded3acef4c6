/*
 * Date helpers built on Calendar and SimpleDateFormat in the JVM default time zone.
 */
package kd.bos.openapi.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /**
     * 日期加减
     *
     * @param calendarField Calendar 的字段，如 Calendar.MINUTE
     */
    public static Date getDateAdd(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Amounts carry into larger fields: adding 90 minutes to 10:00 gives 11:30, and a negative
        // amount subtracts.
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /**
     * 去掉时分秒
     */
    public static Date getDateWithoutHour(Date date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Formatting and then parsing again gives local midnight; the ParseException is declared
        // but a value this method formatted parses back.
        return format.parse(format.format(date));
    }

    public static Date getMinDate(Date a, Date b) {
        // If either date is null the other is returned, and null when both are null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // When the dates are equal, b is returned.
        return a.before(b) ? a : b;
    }

    public static String convertToStr(String pattern, Date date) {
        // An invalid pattern throws IllegalArgumentException even when the date is valid.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * now 是否在 [start, end] 内
     */
    public static boolean isValidInDateTime(Date start, Date end, Date now) {
        // Inclusive at both ends; a null argument throws NullPointerException.
        return !now.before(start) && !now.after(end);
    }
}
