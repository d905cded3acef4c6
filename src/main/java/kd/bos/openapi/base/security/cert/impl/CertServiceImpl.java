/*
 * Creates, checks and reads third-party key certificates stored in the tenant database of an
 * account. createCert looks up a T_OPEN_CERTIFICATE_USE row by third-party id and cert type. It
 * can first mark the old certificate, authorization and use rows 'X', then inserts a signing
 * request (only if none existed), a certificate with a new encrypted key pair, a three-year
 * authorization and a linking use row, all in one transaction. checkCertExits runs the same lookup
 * read-only, and findCert joins the three tables back into a CertificateInfo using only active 'A'
 * rows. Each database method validates input, resolves the tenant DB properties before connecting,
 * and closes the connection, statement and result set in finally.
 */
package kd.bos.openapi.base.security.cert.impl;

import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.cert.CertService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CertificateUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.CertificateInfo;

import org.apache.commons.codec.binary.Base64;

public class CertServiceImpl implements CertService{

    /**
     * Used only by checkCertExits, to log the lookup result.
     */
    private static final Log log=LogFactory.getLog(CertServiceImpl.class);

    /**
     * Written both as the fcompany of a new signing request and as the fissuer of a new
     * authorization row.
     */
    private final static String KINGDEE="kingdee";

    /**
     * Written as the fcountry of a new signing request row.
     */
    private final static String COUNTRY_CHINA="china";
    /**
     * BASE64
     */
    public static String base64encode(byte[] key) {
        // Wraps commons-codec Base64 to turn the encoded key bytes from generatePairKey into
        // storable text.
        return Base64.encodeBase64String(key);
    }

    /**
     * BASE64解码
     */
    public static byte[] base64Decode(String base64) {
        // Reverses base64encode, giving back the raw encoded bytes.
        return Base64.decodeBase64(base64);
    }

    /**
     * 产生密钥对
     */
    public static KeyPair generatorKeyPair() {
        KeyPair keyPair = null;
        try {
            // Passes 2048 as the key size; any failure, checked or unchecked, is rethrown as an
            // OpenApiException with HTTP_INTERNAL_ERROR and the cause's message.
            keyPair = RSAEncrypterUtil.genKeyPair(2048);
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "generateKey is error:" + e.getMessage());
        }
        return keyPair;

    }

    /**
     * Returns the pair ordered (private, public), so getKey is the private key and getValue the
     * public key; createCert and generateKey both rely on this order. Every call generates a new
     * key pair.
     */
    @Override
    public Pair<String, String> generatePairKey() {
        KeyPair keyPair = generatorKeyPair();
        // 公钥
        String publicKey = base64encode(keyPair.getPublic().getEncoded());
        // 私钥
        String privateKey = base64encode(keyPair.getPrivate().getEncoded());
        return new Pair<String, String>(privateKey, publicKey);
    }

    /**
     * 生成密钥对
     * @return Map key=privateKey的值，key=publicKey的值
     */
    public Map<String, String> generateKey(){
        // Relabels the pair by name so callers of the map need not know the (private, public)
        // order of the Pair.
        Pair<String, String> keyPair = generatePairKey();
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("privateKey",keyPair.getKey());
        resultMap.put("publicKey",keyPair.getValue());
        return resultMap;
    }

    /**
     * 创建证书
     * 已有同类型证书且createNew为false时直接返回true
     * createNew为true需要先失效老的证书再创建新的证书
     * @param certificateInfo 账套ID、证书类型、第三方ID不能为空
     * @return true/false
     */
    @Override
    public boolean createCert(CertificateInfo certificateInfo) {
        // Input checks run before any database work, each throwing Data_Invalid for an empty
        // accountId or certType or a null thirdId.
        if (StringUtil.isEmpty(certificateInfo.getAccountId())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The accountId is null");
        }

        Long thirdId = certificateInfo.getThirdId();
        String certType = certificateInfo.getCertType();
        boolean createNew = certificateInfo.isCreateNew();

        if (StringUtil.isEmpty(certType)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The certType is null");
        }
        if (thirdId==null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdId is null");
        }
        // The account's tenant DB properties decide which database is written; when they are
        // missing, configNotFound is thrown before a connection is opened.
        Account account = AccountUtils.getAccountById(certificateInfo.getAccountId());
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        if (dataBaseProperties == null) {
            String msg = ResManager.loadKDString("无法获取租户数据库连接!", "ThirdAppSecurityUtil_1",
                    ResSystemType.BASE.getType());
            throw new KDException(BosErrorCode.configNotFound, msg);
        }

        boolean result = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            // 失效老证书与插入新证书在同一事务中
            conn.setAutoCommit(false);
            // The lookup does not filter on fstatus, so a use row already marked 'X' still yields
            // a csrId; only the first matching row is read.
            String sql_check = " select t1.fcaid, t1.fcertificatetype,t1.fcsrid,t1.fcertificateid from T_OPEN_CERTIFICATE_USE t1 where t1.fthirdid=? and t1.fcertificatetype=? ";
            Long csrId = null;
            pstmt = conn.prepareStatement(sql_check);
            pstmt.setLong(1, thirdId);
            pstmt.setString(2, certType);
            rs = pstmt.executeQuery();

            String exitsCertType = "";

            if (rs.next()) {
                csrId = rs.getLong("fcsrid");
                exitsCertType = rs.getString("fcertificatetype");
            }

            // Example: createNew is false and a matching row exists, so true is returned before
            // any write and nothing needs committing; with createNew false and no row, the code
            // falls through and creates everything.
            if (!createNew&&csrId != null && certType.equalsIgnoreCase(exitsCertType)){
                return true;
            }

            //csrId不为null并且createNew是true需要先将老的证书数据设置为不可用
            Date now=new Date();
            boolean updateCertResult=true;
            // Example: createNew is true and a csrId was found, so the three updates turn that
            // request's active 'A' rows of this type into 'X'; if any update touches no row,
            // updateCertResult becomes false and the method returns false, although the commit
            // still runs.
            if(createNew&&csrId!=null) {
                //失效老的证书相关信息
                pstmt.close();
                pstmt = conn.prepareStatement(
                        "update T_OPEN_CERTIFICATE set fstatus='X',fmodifierid=?,fmodifytime=? where fcsrid =? and fcertificatetype=? and fstatus='A' ");
                pstmt.setLong(1, certificateInfo.getModifierid());
                pstmt.setTimestamp(2, new Timestamp(now.getTime()));
                pstmt.setLong(3, csrId);
                pstmt.setString(4, certType);
                boolean certUpdateResult=pstmt.executeUpdate() > 0;
                pstmt.close();
                pstmt = conn.prepareStatement(
                        "update T_OPEN_CERT_AUTHORIZ set fstatus='X',fmodifierid=?,fmodifytime=? where fcsrid =? and fcertificatetype=? and fstatus='A' ");
                pstmt.setLong(1, certificateInfo.getModifierid());
                pstmt.setTimestamp(2, new Timestamp(now.getTime()));
                pstmt.setLong(3, csrId);
                pstmt.setString(4, certType);
                boolean certAuthUpdateResult=pstmt.executeUpdate() > 0;

                pstmt.close();
                pstmt = conn.prepareStatement(
                        "update T_OPEN_CERTIFICATE_USE set fstatus='X',fmodifierid=?,fmodifytime=? where fcsrid =? and fcertificatetype=? and fstatus='A' ");
                pstmt.setLong(1, certificateInfo.getModifierid());
                pstmt.setTimestamp(2, new Timestamp(now.getTime()));
                pstmt.setLong(3, csrId);
                pstmt.setString(4, certType);
                boolean certUseUpdateResult=pstmt.executeUpdate() > 0;

                updateCertResult=certUpdateResult&&certAuthUpdateResult&&certUseUpdateResult;
            }

            String sql_csr = " insert into T_OPEN_CERT_SIGNING_REQUEST(fid,fnumber,fcompany,fcountry,fname,fstatus,fthirdid,fcreatorid,fmodifierid,fmodifytime) values(?,?,?,?,?,'A',?,?,?,?) ";
            String sql_cert = " insert into T_OPEN_CERTIFICATE(fid,fnumber,fpublickey,fprivatekey,fcertificatetype,fcsrid,fstatus,fcreatorid,fmodifierid,fmodifytime) values(?,?,?,?,?,?,'A',?,?,?) ";
            String sql_auth = " insert into T_OPEN_CERT_AUTHORIZ(fid,fnumber,fcertificateid,fissuer,fstarttime,fendtime,fcsrid,fcertificatetype,fstatus,fcreatorid,fmodifierid,fmodifytime) values(?,?,?,?,?,?,?,?,'A',?,?,?) ";
            String sql_use = " insert into T_OPEN_CERTIFICATE_USE(fid,fthirdid,fcaid,fcertificatetype,fcsrid,fcertificateid,fstatus,fcreatorid,fmodifierid,fmodifytime) values(?,?,?,?,?,?,'A',?,?,?) ";

            boolean csrResult=true;
            // A signing request row is inserted only when the lookup found none; otherwise the
            // existing csrId is reused, so the new certificate hangs off the same request.
            if(csrId==null) {
                csrId=ID.genLongId();

                pstmt.close();
                pstmt = conn.prepareStatement(sql_csr);
                pstmt.setLong(1, csrId);
                pstmt.setString(2, CertificateUtil.generateNo("CR", csrId));
                pstmt.setString(3, KINGDEE);
                pstmt.setString(4, COUNTRY_CHINA);
                // fname holds the third-party id as text, while fthirdid holds it as a number.
                pstmt.setString(5, thirdId.toString());
                pstmt.setLong(6, thirdId);
                pstmt.setLong(7, certificateInfo.getModifierid());
                pstmt.setLong(8, certificateInfo.getModifierid());
                pstmt.setTimestamp(9, new Timestamp(now.getTime()));
                csrResult=pstmt.executeUpdate() > 0;
            }

            // A new key pair is made for each certificate; both halves pass through the platform
            // encrypter before storage, the public key (getValue) into fpublickey and the private
            // key (getKey) into fprivatekey.
            Pair<String, String> pairKey=generatePairKey();

            Long certId=ID.genLongId();
            pstmt.close();
            pstmt = conn.prepareStatement(sql_cert);
            pstmt.setLong(1, certId);
            pstmt.setString(2, CertificateUtil.generateNo("CT", certId));
            pstmt.setString(3, EncrypterFactory.getEncrypter().encode(pairKey.getValue()));
            pstmt.setString(4, EncrypterFactory.getEncrypter().encode(pairKey.getKey()));
            pstmt.setString(5, certType);
            pstmt.setLong(6, csrId);
            pstmt.setLong(7, certificateInfo.getModifierid());//modify/creator id
            pstmt.setLong(8, certificateInfo.getModifierid());
            pstmt.setTimestamp(9, new Timestamp(now.getTime()));
            boolean certResult=pstmt.executeUpdate() > 0;

            // The authorization row references the new certificate id and carries its validity
            // window.
            Long certAuthId=ID.genLongId();
            pstmt.close();
            pstmt = conn.prepareStatement(sql_auth);
            pstmt.setLong(1, certAuthId);
            pstmt.setString(2, CertificateUtil.generateNo("CA", certAuthId));
            pstmt.setLong(3, certId);
            pstmt.setString(4, KINGDEE);
            pstmt.setDate(5, new java.sql.Date(now.getTime()));//now
            // fendtime is three years after now, by DateUtil.getDateAdd with Calendar.YEAR; both
            // ends are set as java.sql.Date values.
            pstmt.setDate(6, new java.sql.Date(DateUtil.getDateAdd(now, Calendar.YEAR, 3).getTime()));
            pstmt.setLong(7, csrId);
            pstmt.setString(8, certType);
            pstmt.setLong(9, certificateInfo.getModifierid());
            pstmt.setLong(10, certificateInfo.getModifierid());
            pstmt.setTimestamp(11, new Timestamp(now.getTime()));
            boolean certAuthResult=pstmt.executeUpdate() > 0;

            // The use row ties thirdId to the new authorization, certificate and request ids;
            // lookups by thirdId and type in all three methods start from this row.
            Long certUseId=ID.genLongId();
            pstmt.close();
            pstmt = conn.prepareStatement(sql_use);
            pstmt.setLong(1, certUseId);
            pstmt.setLong(2, thirdId);
            pstmt.setLong(3, certAuthId);
            pstmt.setString(4, certType);
            pstmt.setLong(5, csrId);
            pstmt.setLong(6, certId);
            pstmt.setLong(7, certificateInfo.getModifierid());
            pstmt.setLong(8, certificateInfo.getModifierid());
            pstmt.setTimestamp(9, new Timestamp(now.getTime()));
            boolean certUsehResult=pstmt.executeUpdate() > 0;
            // True only when every insert, and every invalidation update that ran, changed at
            // least one row.
            result=csrResult&&certResult&&certAuthResult&&certUsehResult&&updateCertResult;
            conn.commit();
            return result;
        } catch (SQLException e) {
            // Both catch blocks undo the transaction and rethrow as KDException with
            // sQLConnection, so a failure in key generation or encryption also rolls back writes
            // already made.
            rollback(conn);
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } catch (Exception e) {
            rollback(conn);
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } finally {
            // Runs on every exit path, including the early return when a certificate already
            // exists.
            DbUtil.close(conn, pstmt, rs);
        }
    }

    /**
     * Called only from createCert's catch blocks; a null conn means no connection was opened, so
     * there is nothing to undo.
     */
    private static void rollback(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException ignore) {
            // 连接不可用时事务随连接关闭而结束
        }
    }

    /**
     * 检查证书是否存在
     */
    @Override
    public boolean checkCertExits(String accountId,String certType,Long thirdId)
    {
        // Same validation and tenant lookup as createCert, so bad input fails before any
        // connection is made.
        if (StringUtil.isEmpty(accountId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The accountId is null");
        }
        if (StringUtil.isEmpty(certType)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The certType is null");
        }
        if (thirdId==null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdId is null");
        }
        Account account = AccountUtils.getAccountById(accountId);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        if (dataBaseProperties == null) {
            String msg = ResManager.loadKDString("无法获取租户数据库连接!", "ThirdAppSecurityUtil_1",
                    ResSystemType.BASE.getType());
            throw new KDException(BosErrorCode.configNotFound, msg);
        }

        boolean result = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            // Same query as createCert's lookup; it ignores fstatus, so a certificate already
            // marked 'X' still counts as existing.
            String sql_check = " select t1.fcaid, t1.fcertificatetype,t1.fcsrid,t1.fcertificateid from T_OPEN_CERTIFICATE_USE t1 where t1.fthirdid=? and t1.fcertificatetype=? ";
            pstmt = conn.prepareStatement(sql_check);
            pstmt.setLong(1, thirdId);
            pstmt.setString(2, certType);
            rs = pstmt.executeQuery();
            Long csrId = null;
            String exitsCertType = "";

            if (rs.next()) {
                csrId = rs.getLong("fcsrid");
                exitsCertType = rs.getString("fcertificatetype");
            }
            log.info("csrId:" + csrId + " exitsCertType:" + exitsCertType);
            // csrId is set whenever a row comes back (JDBC getLong gives 0 for SQL NULL), so the
            // result reflects only whether a matching row exists.
            if (csrId != null) result = true;
            return result;
        } catch (SQLException e) {
            // No rollback is needed here because this method only reads.
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } finally {
            DbUtil.close(conn, pstmt, rs);
        }

    }


    /**
     * 获取当前应用相关的证书
     */
    @Override
    public CertificateInfo findCert(CertificateInfo certificateInfo)
    {
        // Validates the same three fields as createCert, each failing with Data_Invalid.
        if (StringUtil.isEmpty(certificateInfo.getAccountId())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The accountId is null");
        }
        if (StringUtil.isEmpty(certificateInfo.getCertType())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The certType is null");
        }
        if (certificateInfo.getThirdId()==null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdId is null");
        }
        Account account = AccountUtils.getAccountById(certificateInfo.getAccountId());
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        if (dataBaseProperties == null) {
            String msg = ResManager.loadKDString("无法获取租户数据库连接!", "ThirdAppSecurityUtil_1",
                    ResSystemType.BASE.getType());
            throw new KDException(BosErrorCode.configNotFound, msg);
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account,dataBaseProperties);
            // The status tests in the WHERE clause on the joined tables reject rows whose joins
            // found no match, so the left joins act as inner joins and all three rows must be
            // active 'A'.
            String sql="select a.fnumber,a.fstarttime,a.fendtime, c.fpublickey,c.fprivatekey,c.fcertificatetype  from T_OPEN_CERTIFICATE_USE u  "
                    +"left join T_OPEN_CERT_AUTHORIZ a on u.fcaid=a.fid  "
                    +"left join T_OPEN_CERTIFICATE c on u.fcertificateid=c.fid  "
                    +"where a.fstatus='A' and c.fstatus='A' and u.fstatus='A' "
                    +"and u.fthirdid=? and u.fcertificatetype=? ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, certificateInfo.getThirdId());
            pstmt.setString(2,certificateInfo.getCertType());
            CertificateInfo certificateResult=null;
            rs = pstmt.executeQuery();
            // Only the first row is used; with no rows the method returns null rather than
            // throwing.
            if (rs.next()) {
                String publickey = rs.getString("fpublickey");
                String privatekey = rs.getString("fprivatekey");
                String certificatetype = rs.getString("fcertificatetype");
                Date startDate=rs.getDate("fstarttime");
                Date endDate=rs.getDate("fendtime");

                // The constructor takes the private key before the public key; status is fixed to
                // 'A' because the query returns only active rows. Keys are returned as stored,
                // still in the encrypter's encoded form.
                certificateResult = new CertificateInfo(privatekey,publickey,certificatetype,startDate,endDate,"A");

            }
            return certificateResult;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, String.format(
                    ResManager.loadKDString("数据库配置或表结构不正确，请联系系统管理员。%1$s", "ThirdAppSecurityUtil_0",
                            SubSystemType.BASE), e.getMessage()));
        } finally {
            DbUtil.close(conn, pstmt, rs);
        }
    }
}
