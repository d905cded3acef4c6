/*
 * Classifies IP strings as IPv4 or IPv6 and tests whether an address falls in any range of a list,
 * where each range is a map with fromIp and an optional toIp. Both address families are converted
 * to unsigned BigInteger values so that ranges compare numerically. Anything that does not parse
 * yields null and fails the check.
 */
package kd.bos.openapi.common.util;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.openapi.common.model.IpTypeEnum;

/**
 * IP 白名单校验：IP 是否在某个 fromIp–toIp 区间内（toIp 为空时只含 fromIp）
 */
public class IPWhiteListUtil {

    public static final String LOCAL_IP_127 = "127.0.0.1";

    public static final String LOCAL_IP = "0:0:0:0:0:0:0:1";

    private static final String FROM_IP = "fromIp";

    private static final String TO_IP = "toIp";

    private static final Pattern IPV4 = Pattern
            .compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9a-fA-F:.]+");

    private IPWhiteListUtil() {
    }

    /**
     * IP 类型，不是合法 IP 时为 null；经代理的逗号分隔的多个 IP 按第一个判断
     */
    public static IpTypeEnum getIpType(String ip) {
        if (ip == null) {
            return null;
        }
        String text = ip.split(",")[0].trim();
        if (IPV4.matcher(text).matches()) {
            return IpTypeEnum.IPV4;
        }
        return ipv6ToNumber(text) == null ? null : IpTypeEnum.IPV6;
    }

    /**
     * Unlike getIpType, this does not split on commas, so a comma-separated list fails the IPv4
     * pattern and is not in any range.
     */
    public static boolean checkIp(String ip, List<Map<String, String>> ranges) {
        return inRanges(ipv4ToNumber(ip), ranges, false);
    }

    public static boolean checkIpv6(String ip, List<Map<String, String>> ranges) {
        return inRanges(ipv6ToNumber(ip), ranges, true);
    }

    private static boolean inRanges(BigInteger ip, List<Map<String, String>> ranges, boolean ipv6) {
        if (ip == null || ranges == null) {
            return false;
        }
        for (Map<String, String> range : ranges) {
            String from = range.get(FROM_IP);
            String to = StringUtil.isEmpty(range.get(TO_IP)) ? from : range.get(TO_IP);
            BigInteger fromNum = ipv6 ? ipv6ToNumber(from) : ipv4ToNumber(from);
            BigInteger toNum = ipv6 ? ipv6ToNumber(to) : ipv4ToNumber(to);
            if (fromNum != null && toNum != null
                    && ip.compareTo(fromNum.min(toNum)) >= 0 && ip.compareTo(fromNum.max(toNum)) <= 0) {
                return true;
            }
        }
        return false;
    }

    private static BigInteger ipv4ToNumber(String ip) {
        if (ip == null || !IPV4.matcher(ip.trim()).matches()) {
            return null;
        }
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return BigInteger.valueOf(value);
    }

    /**
     * IPv6 地址的数值，只解析地址字面量（不做域名解析），忽略 %zone
     */
    private static BigInteger ipv6ToNumber(String ip) {
        if (ip == null) {
            return null;
        }
        String text = ip.trim();
        int zone = text.indexOf('%');
        if (zone >= 0) {
            text = text.substring(0, zone);
        }
        // Requiring a colon and allowing only hex digits, colons and dots keeps InetAddress from
        // doing a DNS lookup on a host name.
        if (text.indexOf(':') < 0 || !IPV6_CHARS.matcher(text).matches()) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(text);
            return address instanceof Inet6Address ? new BigInteger(1, address.getAddress()) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
