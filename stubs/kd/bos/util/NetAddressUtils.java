// Stand-in for the host platform: network address of this host; hands on to java.net.InetAddress.
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddressUtils {
    private NetAddressUtils() {
    }

    /** The IP address of this host, or the loopback address when it can't be resolved. */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
