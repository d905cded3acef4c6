// Stand-in for the host platform: a client IP to check against a third-party app's IP lists; plain bean.
package kd.bos.service.authorize.model;

public class ApiIpInfo {

    private String ip;

    private String thirdAppNumber;

    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
