/*
 * IP address families: version 4 and version 6.
 */
package kd.bos.openapi.common.model;

public enum IpTypeEnum {
    IPV4,
    IPV6
}
