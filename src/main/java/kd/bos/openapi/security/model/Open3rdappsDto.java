/*
 * Describes one third-party app as loaded for authentication: identity and secret, a validity
 * window, agency users, and the switches and keys for JWT, digest and signature authentication,
 * message encryption and certificates. The only logic is isEncryptApi; everything else is field
 * access. The list and maps start as empty mutable containers. Their setters store whatever
 * reference is given, null included, so later reads see the caller's object.
 */
package kd.bos.openapi.security.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第三方应用及其认证、加密、签名设置
 */
public class Open3rdappsDto {

    private Long fid;
    private String number;
    /** 客户端密钥（明文），OAuth2获取令牌时校验 */
    private String secret;
    /**
     * Start and end of the validity window. Nothing in this class compares them with the current
     * time.
     */
    private Date enableStartDate;
    private Date enableEndDate;
    private boolean enableAgency;
    /**
     * Starts empty rather than null, so callers can iterate or add without a null check unless a
     * setter replaced it.
     */
    private List<Long> agentUserIdList = new ArrayList<>();
    private boolean enableAuthExtPlugin;
    private boolean resultSignHandle;
    private boolean jwtAuthEnable;
    /**
     * Boxed sign types stay null when unset, which callers must handle separately from any numeric
     * type code.
     */
    private Integer jwtSignType;
    private String jwtShaKey;
    private Integer digestSignType;
    private String digestSignKey;
    private boolean signAuthEnable;
    private Integer signType;
    private String signShaKey;
    /** 加密方式编码，见EncryptionEnum */
    private String encryption;
    /**
     * When true, isEncryptApi answers true without looking at encryptApiMap.
     */
    private boolean encryptAllApi;
    /** 需要加密的API，键为API的url */
    private Map<String, Object> encryptApiMap = new HashMap<>();
    /** 证书，键为CertKeyUtil.getCertKey(认证方式, 证书类型) */
    private Map<String, CertificateInfo> certMaps = new HashMap<>();

    /**
     * 该API的报文是否需要加密：加密全部API，或url在加密API列表中
     */
    public boolean isEncryptApi(String url) {
        // Example: with encryptAllApi false and a map keyed by "/a/b", "/a/b" gives true, while
        // "/a/c" and null give false. Only keys matter; map values are never read. The null check
        // on the map covers setEncryptApiMap(null).
        return encryptAllApi || (url != null && encryptApiMap != null && encryptApiMap.containsKey(url));
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Date getEnableStartDate() {
        return enableStartDate;
    }

    public void setEnableStartDate(Date enableStartDate) {
        this.enableStartDate = enableStartDate;
    }

    public Date getEnableEndDate() {
        return enableEndDate;
    }

    public void setEnableEndDate(Date enableEndDate) {
        this.enableEndDate = enableEndDate;
    }

    public boolean isEnableAgency() {
        return enableAgency;
    }

    public void setEnableAgency(boolean enableAgency) {
        this.enableAgency = enableAgency;
    }

    /**
     * Returns the live list, not a copy, so the caller's changes alter this object.
     */
    public List<Long> getAgentUserIdList() {
        return agentUserIdList;
    }

    public void setAgentUserIdList(List<Long> agentUserIdList) {
        this.agentUserIdList = agentUserIdList;
    }

    public boolean isEnableAuthExtPlugin() {
        return enableAuthExtPlugin;
    }

    public void setEnableAuthExtPlugin(boolean enableAuthExtPlugin) {
        this.enableAuthExtPlugin = enableAuthExtPlugin;
    }

    public boolean isResultSignHandle() {
        return resultSignHandle;
    }

    public void setResultSignHandle(boolean resultSignHandle) {
        this.resultSignHandle = resultSignHandle;
    }

    public boolean isJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public void setJwtAuthEnable(boolean jwtAuthEnable) {
        this.jwtAuthEnable = jwtAuthEnable;
    }

    public Integer getJwtSignType() {
        return jwtSignType;
    }

    public void setJwtSignType(Integer jwtSignType) {
        this.jwtSignType = jwtSignType;
    }

    public String getJwtShaKey() {
        return jwtShaKey;
    }

    public void setJwtShaKey(String jwtShaKey) {
        this.jwtShaKey = jwtShaKey;
    }

    public Integer getDigestSignType() {
        return digestSignType;
    }

    public void setDigestSignType(Integer digestSignType) {
        this.digestSignType = digestSignType;
    }

    public String getDigestSignKey() {
        return digestSignKey;
    }

    public void setDigestSignKey(String digestSignKey) {
        this.digestSignKey = digestSignKey;
    }

    public boolean isSignAuthEnable() {
        return signAuthEnable;
    }

    public void setSignAuthEnable(boolean signAuthEnable) {
        this.signAuthEnable = signAuthEnable;
    }

    public Integer getSignType() {
        return signType;
    }

    public void setSignType(Integer signType) {
        this.signType = signType;
    }

    public String getSignShaKey() {
        return signShaKey;
    }

    public void setSignShaKey(String signShaKey) {
        this.signShaKey = signShaKey;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public boolean isEncryptAllApi() {
        return encryptAllApi;
    }

    public void setEncryptAllApi(boolean encryptAllApi) {
        this.encryptAllApi = encryptAllApi;
    }

    /**
     * Live map. Its keys must be the exact url strings isEncryptApi receives, because containsKey
     * does no normalization.
     */
    public Map<String, Object> getEncryptApiMap() {
        return encryptApiMap;
    }

    public void setEncryptApiMap(Map<String, Object> encryptApiMap) {
        this.encryptApiMap = encryptApiMap;
    }

    /**
     * Live map whose keys come from CertKeyUtil.getCertKey: authType "3" with certType "1" gives
     * "3_1".
     */
    public Map<String, CertificateInfo> getCertMaps() {
        return certMaps;
    }

    public void setCertMaps(Map<String, CertificateInfo> certMaps) {
        this.certMaps = certMaps;
    }
}
