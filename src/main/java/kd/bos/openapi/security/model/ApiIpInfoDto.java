/*
 * Bundles an IP address with the third-party app id and data center it is checked against.
 */
package kd.bos.openapi.security.model;

/**
 * 待校验的访问IP及其第三方应用、数据中心
 */
public class ApiIpInfoDto {

    private String ip;
    /**
     * Primitive long, so an unset id reads as 0 rather than null, unlike the Long ids in other
     * DTOs here.
     */
    private long thirdId;
    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getThirdId() {
        return thirdId;
    }

    public void setThirdId(long thirdId) {
        this.thirdId = thirdId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
