package kd.bos.openapi.security;

/**
 * 第三方应用证书集合（Open3rdappsDto.getCertMaps()）的键
 */
public class CertKeyUtil {

    /**
     * @param authType 认证方式，如 5 签名认证、3 JWT
     * @param certType 证书类型
     * @return authType_certType
     */
    public static String getCertKey(String authType, String certType) {
        return authType + "_" + certType;
    }
}
