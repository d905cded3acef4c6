/*
 * Identifies this host to the open queue: its local IP, the IP prefixed by a worker id, and an
 * optional host tag taken from a system property.
 */
package kd.bos.openapi.base.queue;

import kd.bos.id.ID;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class OpenQueueUtil {

    // 主机名标签 tag 系统属性
    private static final String PROPERTY_HOST_TAG = "open.mq.host.tag";

    /**
     *
     * @return 返回本机 IP 地址
     */
    public static String getHostName() {
        return NetAddressUtils.getLocalIpAddress();
    }

    /**
     * Yields "<worker id string>:<local IP>", with the id formatted by ID.toStringId.
     */
    public static String getHostName(long workerId) {
        return ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();
    }

    // 未设置标签时返回 "*"
    public static String getHostTag() {
        String tag = System.getProperty(PROPERTY_HOST_TAG);
        if (StringUtils.isEmpty(tag)) {
            return "*";
        } else {
            return tag;
        }
    }

}
