/*
 * Formats dates as text. A new SimpleDateFormat on each call means no formatter is shared between
 * threads, and the JVM default time zone applies.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonDateUtil {

    private CommonDateUtil() {
    }

    /**
     * 日期转为 yyyy-MM-dd HH:mm:ss 文本，null 为空串
     */
    public static String dateConvertString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
