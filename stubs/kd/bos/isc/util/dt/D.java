// Stand-in for the host platform: value-to-text conversion; dates as yyyy-MM-dd HH:mm:ss, JDK formatting otherwise.
package kd.bos.isc.util.dt;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class D {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** The value as text; null for null. */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(PATTERN).format((Date) value);
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DateTimeFormatter.ofPattern(PATTERN));
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
