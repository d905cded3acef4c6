/*
 * Builds numbers for certificate records from a prefix, today's date and an id.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * 证书类编号：前缀 + 日期（yyyyMMdd）+ ID，如 CT20250701123456
     */
    public static String generateNo(String prefix, long id) {
        // Date comes from the JVM default time zone; the id is added with no padding, so its
        // length varies.
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + id;
    }
}
