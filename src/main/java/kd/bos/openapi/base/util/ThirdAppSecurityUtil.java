/*
 * Reads third-party app records and turns them into the DTOs used for authentication, encryption
 * and signing. It also provides the tolerant value converters isOn, longOf, intOf and dateOf,
 * which other classes share. Lookups by number or id go through loadOne, which queries the id
 * first and then loads the full record; the enabled-only variants return null for disabled apps.
 * toDto copies flags, keys and entry lists, then runs a JDBC query on the tenant database for the
 * app's active certificates. getBaseAuthInfoBySign scans every numbered app to find a matching
 * access key.
 */
package kd.bos.openapi.base.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.security.CertKeyUtil;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 第三方应用的认证、加密、签名设置。
 * <p>
 * 第三方应用保存在当前数据中心的实体 {@code openapi_3rdapps}：id、number、name；enable（"1"/true 启用）；
 * startdate/enddate（启用期间，空为不限）；secret（客户端密钥，加密保存）；preset、country；
 * isagency + 分录 agentuserentry（userid）；basicauth + 分录 basicauthentry（accesskey 加密保存、agentuserid、
 * status）；digestsigntype（1 HMAC-SHA256）、digestsignkey；jwtauth、jwtsigntype（1 HMAC、2 RSA）、jwtshakey；
 * signauth、signtype（1 SHA256密钥、2 公钥）、signshakey、encryption（EncryptionEnum 编码或算法名）；
 * resultsign；authextplugin；encryptallapi + 分录 encryptapientry（url）；allowallapi + 分录 allowapientry（apiid，
 * openapi_apilist 的 id）；nolimitip + 分录 ipentry（fromip、toip、iptype "0" IPv4/"1" IPv6、listtype "0" 白名单/"1" 黑名单）。
 * 密钥可加密保存（EncrypterFactory 编码），由使用方解密。证书取自 CertServiceImpl 写入的证书表，
 * 证书类型 "0"/"1" 属签名认证（5），"2" 属 JWT（3）。
 */
public class ThirdAppSecurityUtil {

    public static final String APP_ENTITY = "openapi_3rdapps";

    /**
     * In loadCerts this type is keyed under the JWT auth code; every other certificate type is
     * keyed under the sign auth code.
     */
    private static final String CERT_JWT = "2";

    /**
     * All three status columns must be 'A', so the WHERE clause also drops rows where either left
     * join found nothing. The validity period comes from the authorization's start and end times,
     * not from the certificate.
     */
    private static final String CERT_SQL = "select c.fcertificatetype, c.fpublickey, c.fprivatekey, a.fstarttime, a.fendtime"
            + " from T_OPEN_CERTIFICATE_USE u"
            + " left join T_OPEN_CERT_AUTHORIZ a on u.fcaid = a.fid"
            + " left join T_OPEN_CERTIFICATE c on u.fcertificateid = c.fid"
            + " where a.fstatus = 'A' and c.fstatus = 'A' and u.fstatus = 'A' and u.fthirdid = ?";

    /**
     * 按编码取启用的第三方应用，不存在或未启用时为 null
     */
    public static Open3rdappsDto getThirdByAccountAndAppId(String accountId, String thirdAppNumber) {
        if (StringUtil.isEmpty(thirdAppNumber)) {
            return null;
        }
        DynamicObject app = loadOne(new QFilter("number", "=", thirdAppNumber));
        // isOn decides whether the app is enabled, so "1", true or a non-zero number pass, while
        // null or "0" returns null.
        return app == null || !isOn(app.get("enable")) ? null : toDto(accountId, app);
    }

    /**
     * 按id取启用的第三方应用，不存在或未启用时为 null
     */
    public static Open3rdappsDto getThirdByAccountAndThirdId(String accountId, Long thirdId) {
        DynamicObject app = loadThirdApp(thirdId);
        return app == null || !isOn(app.get("enable")) ? null : toDto(accountId, app);
    }

    /**
     * 按id取第三方应用（不论是否启用），不存在时为 null
     */
    public static Open3rdappsDto getOpen3rdAppsById(String accountId, Long thirdId) {
        DynamicObject app = loadThirdApp(thirdId);
        return app == null ? null : toDto(accountId, app);
    }

    /**
     * 按加密后的基本认证密钥查找其所属的第三方应用和代理用户；找不到时返回的结果未开启基本认证、没有应用
     */
    public static BaseAuthInfoDto getBaseAuthInfoBySign(String accountId, String encodedAccessKey) {
        // The empty DTO returned here and at the end means no match; callers can only tell from
        // its unset fields.
        BaseAuthInfoDto result = new BaseAuthInfoDto();
        if (StringUtil.isEmpty(encodedAccessKey)) {
            return result;
        }
        // Filtering on a non-null number selects every numbered app, and each one is then fully
        // loaded, so the cost grows with the number of apps.
        QFilter[] all = new QFilter[]{new QFilter("number", "is not null", null)};
        for (DynamicObject row : QueryServiceHelper.query(APP_ENTITY, "id", all)) {
            DynamicObject app = BusinessDataServiceHelper.loadSingle(row.get("id"), APP_ENTITY);
            if (app == null) {
                continue;
            }
            for (DynamicObject auth : app.getDynamicObjectCollection("basicauthentry")) {
                // The stored accesskey is compared with the given text exactly, so callers must
                // pass the key in its stored encoded form. The first matching row wins, even if a
                // later app holds the same key.
                if (encodedAccessKey.equals(auth.getString("accesskey"))) {
                    // basicAuth reports the app-level switch and status reports the row's own
                    // switch. Both are returned, and the caller has to check both.
                    result.setBasicAuth(isOn(app.get("basicauth")));
                    result.setStatus(isOn(auth.get("status")));
                    result.setThirdId(app.getLong("id"));
                    result.setThirdNumber(app.getString("number"));
                    result.setAgentUserId(longOf(auth.get("agentuserid")));
                    return result;
                }
            }
        }
        return result;
    }

    public static DynamicObject loadThirdApp(Long thirdId) {
        // Null and 0 both mean no id, and the query is skipped.
        if (thirdId == null || thirdId == 0L) {
            return null;
        }
        return loadOne(new QFilter("id", "=", thirdId));
    }

    private static DynamicObject loadOne(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(APP_ENTITY, "id", new QFilter[]{filter});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), APP_ENTITY);
    }

    /**
     * 开关值：true、非0数字、"1"、"true"
     */
    public static boolean isOn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // The text is trimmed before comparing, so " 1 " and "TRUE" are on, while "yes", "2" and
        // null are off. Numbers go through intValue first, so 0.5 is off.
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /**
     * id值：数字、数字串或引用对象的id
     */
    public static long longOf(Object value) {
        // A referenced object yields its id and an empty string gives 0. A non-numeric string
        // throws NumberFormatException, unlike parseId in ApilAclManager.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || StringUtil.isEmpty(value.toString().trim()) ? 0L : Long.parseLong(value.toString().trim());
    }

    private static Open3rdappsDto toDto(String accountId, DynamicObject app) {
        Open3rdappsDto dto = new Open3rdappsDto();
        long thirdId = app.getLong("id");
        dto.setFid(thirdId);
        dto.setNumber(app.getString("number"));
        // Only the client secret is decoded here; the digest, JWT and sign keys are copied as
        // stored.
        dto.setSecret(EncryptUtil.decode(app.getString("secret")));
        dto.setEnableStartDate(dateOf(app.get("startdate")));
        dto.setEnableEndDate(dateOf(app.get("enddate")));
        dto.setEnableAgency(isOn(app.get("isagency")));
        List<Long> agentUsers = new ArrayList<>();
        for (DynamicObject user : app.getDynamicObjectCollection("agentuserentry")) {
            agentUsers.add(longOf(user.get("userid")));
        }
        dto.setAgentUserIdList(agentUsers);
        dto.setEnableAuthExtPlugin(isOn(app.get("authextplugin")));
        dto.setResultSignHandle(isOn(app.get("resultsign")));
        // intOf gives null for an empty setting, so a signing type stays unset rather than
        // becoming 0.
        dto.setDigestSignType(intOf(app.get("digestsigntype")));
        dto.setDigestSignKey(app.getString("digestsignkey"));
        dto.setJwtAuthEnable(isOn(app.get("jwtauth")));
        dto.setJwtSignType(intOf(app.get("jwtsigntype")));
        dto.setJwtShaKey(app.getString("jwtshakey"));
        dto.setSignAuthEnable(isOn(app.get("signauth")));
        dto.setSignType(intOf(app.get("signtype")));
        dto.setSignShaKey(app.getString("signshakey"));
        dto.setEncryption(app.getString("encryption"));
        dto.setEncryptAllApi(isOn(app.get("encryptallapi")));
        // The url serves as both key and value, so the map works as a set of URLs to encrypt.
        // Blank URLs are skipped and duplicates collapse.
        Map<String, Object> encryptApis = new HashMap<>();
        for (DynamicObject api : app.getDynamicObjectCollection("encryptapientry")) {
            String url = api.getString("url");
            if (StringUtil.isNotEmpty(url)) {
                encryptApis.put(url, url);
            }
        }
        dto.setEncryptApiMap(encryptApis);
        // Every DTO build opens a tenant database connection for certificates, so each lookup that
        // returns a DTO pays for this query.
        dto.setCertMaps(loadCerts(accountId, thirdId));
        return dto;
    }

    /**
     * 读取第三方应用的有效证书，键为 CertKeyUtil.getCertKey(认证方式, 证书类型)，密钥保持加密保存的形式
     */
    private static Map<String, CertificateInfo> loadCerts(String accountId, long thirdId) {
        // A blank accountId falls back to the current request context's account; if there is no
        // context, the blank id is passed on.
        if (StringUtil.isEmpty(accountId) && RequestContext.get() != null) {
            accountId = RequestContext.get().getAccountId();
        }
        Account account = AccountUtils.getAccountById(accountId);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        // A missing tenant database configuration is reported as a configuration error before any
        // connection is attempted.
        if (dataBaseProperties == null) {
            String msg = ResManager.loadKDString("无法获取租户数据库连接!", "ThirdAppSecurityUtil_1",
                    ResSystemType.BASE.getType());
            throw new KDException(BosErrorCode.configNotFound, msg);
        }
        Map<String, CertificateInfo> certs = new HashMap<>();
        try (Connection conn = MCDBUtil.getConnection(account, dataBaseProperties);
             PreparedStatement pstmt = conn.prepareStatement(CERT_SQL)) {
            pstmt.setLong(1, thirdId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String certType = rs.getString("fcertificatetype");
                    // Keys stay in their stored form, and the status is fixed to "A" because the
                    // query only returns active rows.
                    CertificateInfo cert = new CertificateInfo(rs.getString("fprivatekey"), rs.getString("fpublickey"),
                            certType, rs.getDate("fstarttime"), rs.getDate("fendtime"), "A");
                    // Type "2" is keyed under the JWT code and every other type under the sign
                    // code. Two rows of the same type share a key, so the last one read wins.
                    String authType = CERT_JWT.equals(certType) ? StrategyTypeCodeEnum.JWT_AUTH_CODE : StrategyTypeCodeEnum.SIGN_AUTH_CODE;
                    certs.put(CertKeyUtil.getCertKey(authType, certType), cert);
                }
            }
        } catch (Exception e) {
            // Every failure, including a failure to open the connection, is wrapped in a
            // KDException with the cause's message appended.
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            ResSystemType.BASE.getType()), e.getMessage()));
        }
        return certs;
    }

    private static Integer intOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Non-numeric text throws NumberFormatException, and numbers are truncated, so 2.9 becomes
        // 2.
        return value == null || StringUtil.isEmpty(value.toString().trim()) ? null : Integer.valueOf(value.toString().trim());
    }

    /**
     * 日期值，不是日期时为 null
     */
    public static Date dateOf(Object value) {
        // No parsing is done, so a date stored as text yields null, which the range check treats
        // as an open bound.
        return value instanceof Date ? (Date) value : null;
    }
}
