/*
 * Immutable IP range from a start address to an end address, tagged with its list type.
 */
package kd.bos.openapi.base.model;

/**
 * IP段：起始IP到结束IP
 */
public class IpModel {

    private final String fromIp;

    private final String toIp;

    /**
     * 名单类型："0" 白名单，"1" 黑名单
     */
    private final String type;

    public IpModel(String fromIp, String toIp, String type) {
        this.fromIp = fromIp;
        this.toIp = toIp;
        this.type = type;
    }

    public String getFromIp() {
        return fromIp;
    }

    public String getToIp() {
        return toIp;
    }

    public String getType() {
        return type;
    }
}
