/*
 * Decides whether OpenAPI calls are billed and enforces the billing and business-object licence
 * rules, throwing a 403 OpenApiException when a check fails. Switches come from McConfigUtil
 * properties read for the current context, and licence quotas and validity dates come from
 * LicenseServiceHelper for component group 41. checkAppBillLicense first asks
 * getBillEnabledByApi3rdAppId whether the calling app is billed. It then reads an OpenApiBillModel
 * through getBillModelFromCache, which falls back to a per-account database summary row. Cached
 * bill models and licence-check results share the "ApiBill" cache type and are partitioned by
 * account id.
 */
package kd.bos.openapi.base.dataservice;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiBillModel;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiBillServiceImpl implements OpenApiBillService {
    private static Logger logger = LoggerFactory.getLogger(OpenApiBillServiceImpl.class);

    /**
     * Captured once when the class loads; checkAppBillLicense uses it to skip the statistics
     * freshness check for the first 600 minutes after that.
     */
    private static final Date ServiceStartedDate = new Date();

    private static final String CacheType = "ApiBill";
    /**
     * Evaluates to 360 and is passed as the timeout to every CacheUtil.setCacheByKey call in this
     * class.
     */
    private static final int CacheTimeout = 3600/10;

    // 是否启用收费和流控
    private static final String KEY_OPENAPI_BILL_ENABLE = "OpenApi.Bill.Enabled";
    // OpenAPI收费和流控启动的时间点，该时间前不控制
    private static final String KEY_OPENAPI_BILL_STARTDATE = "OpenApi.Bill.StartDate";
    // 初始时赠送次数
    private static final String KEY_OPENAPI_BILL_CREDITCOUNT = "OpenApi.Bill.CreditCount";
    // 告警阈值百分比
    private static final String KEY_OPENAPI_BILL_NOTIFY = "OpenApi.Bill.AlertPercent";

    // OpenAPI流量许可的组件组ID
    private static final long TAG_BILL_LICENSE_GROPUPID = 41;

    /**
     * Property that turns on checkLicenseByAppAndBizObj; it is read with a case-sensitive equals,
     * unlike the bill switch.
     */
    private static final String KEY_OPENAPI_BizObj_LICENSE = "OpenApi.BizObj.LicEnabled";

    @Override
    public boolean getBillEnabled() {
        // Any letter case of "true" enables billing; a missing property falls back to "false".
        boolean billEnabled = "true".equalsIgnoreCase( McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_ENABLE, "false") );  // 默认不启用
        return billEnabled;
    }

    @Override
    public boolean getBillEnabledByApi3rdAppId () {
        boolean isBill = false;
        if (this.getBillEnabled()) {
            // 系统开启流控
            // 请求上下文中的应用标识
            String thirdId = RequestContext.get().getApi3rdAppId();
            // The literal text "null" is treated like an absent app id, so such requests are not
            // billed.
            if (StringUtil.isNotEmpty(thirdId) && !"null".equalsIgnoreCase(thirdId)) {
                // 查询应用访问控制中的应用信息
                ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
                // An app id with no access-control entry is not billed either.
                if (appAclModel != null) {
                    isBill = !appAclModel.isPreset();   // 预置应用不限流不计费
                    // 请求对应的应用标识是自注册的应用，只要应用存在就启用流控
                }
            }
        }
        return isBill;
    }

    // 是否已到计费开始日期
    public boolean getBillControl() {
        if (! this.getBillEnabled()) {
            return false;
        }

        // The configured day is parsed by DataUtil.localDate, and the result is true only strictly
        // after that day, so on the start day itself this still returns false.
        String dateStr = McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_STARTDATE, "2025/07/01");
        LocalDate startDate = DataUtil.localDate(dateStr);

        return LocalDate.now().isAfter(startDate);
    }

    // 按次计费检查API流量许可的剩余数量和有效期，校验不通过直接抛出异常
    public boolean checkAppBillLicense() {
        // Returns true early when billing is off or the caller is preset or unknown; every later
        // check can only pass or throw.
        if (! this.getBillEnabledByApi3rdAppId()) {
            return true;      // 不计费的应用不校验
        }

        Date now = new Date();
        // Passing false lets a cached model be reused; the database is read only on a cache miss.
        OpenApiBillModel billModel = this.getBillModelFromCache(false);
        if (billModel != null) {
            // 校验点数是否充足
            if (billModel.getAvailableCnt() <= 0) {
                String licenseMsg = ResManager.loadKDString("API流量余额不足，请增购API流量许可。",  "ApiLicense_2", "bos-open-base");
                String logMsg = licenseMsg + billModel.toString();
                logger.error(logMsg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), licenseMsg);
            }

            // 校验是否过期
            Date licenseExpireDate = billModel.getLicenseDateTo();
            // A null or epoch-zero expiry disables this check; getBillModelFromDb substitutes
            // epoch zero when the licence has no expireDate.
            if (licenseExpireDate != null && licenseExpireDate.getTime() > 0 && now.after(licenseExpireDate)) {
                String resMsg = ResManager.loadKDString("API流量许可已过期，请购买API流量许可，许可有效期：%1s。",  "ApiLicense_3", "bos-open-base");
                String msg = String.format(resMsg, licenseExpireDate);
                logger.error(msg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
            }
        }

        // 校验流量统计数据是否及时更新
        Date checkDate = DateUtil.getDateAdd(ServiceStartedDate, Calendar.MINUTE, 10*60 );   // 服务启动10小时后开始检查
        // Before 600 minutes after class load the statistics are not checked, so a missing model
        // is tolerated then; afterwards a null model or a calculation time older than 600 minutes
        // fails.
        if (now.after(checkDate)) {
            // This value is only kept when billModel is null, and in that case the condition below
            // is already true through its first operand.
            Date billCaclDateExpire = new Date();
            if (billModel != null) {
                billCaclDateExpire = DateUtil.getDateAdd(billModel.getBillCaclDate(), Calendar.MINUTE, 10*60 ); // 统计数据超过10小时未更新视为过期
            }

            // Example: with a statistics time of 08:00, a request at 17:59 passes and one at 18:01
            // fails.
            if (billModel == null || now.after(billCaclDateExpire)) {
                String msg = ResManager.loadKDString("无法获取API流量许可数据，请勿禁用计划任务-API数据统计任务。", "ApiLicense_4", "bos-open-base");
                logger.error(msg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);    // 系统故障，获取流量数据失败
            }
        }

        return true;
    }

    /**
     * Compares usage against the configured alert percentage, default 80, using integer
     * arithmetic. A zero or negative quota is treated as 1 to avoid dividing by zero. Example: 850
     * used of 1000 gives 85, which is above 80, so the result is true; 800 used gives exactly 80
     * and returns false.
     */
    public boolean getBillAlert(long usedCount, long quotaCount) {
        if (quotaCount <= 0) {
            quotaCount = 1;
        }

        String alertStr = McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_NOTIFY, "80");
        long alertPercent = DataUtil.i( alertStr );
        boolean billAlert = (usedCount * 100 / quotaCount > alertPercent);    // 使用率超过告警阈值
        return billAlert;
    }

    @Override
    public long getBillCreditCount() {
        // 初始赠送次数
        String defaultCreditCountStr = "100000";
        // Falls back to 100000 credited calls when the property is unset.
        String creditCountStr = McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_CREDITCOUNT, defaultCreditCountStr);
        // 免费赠送的流量
        long creditCount = DataUtil.l( creditCountStr );
        return creditCount;
    }

    @Override
    public long getBillLicenseNumber() {
        // Total licence count for group 41, scaled by 1000 calls each: 5 licences give 5000.
        int licNum = LicenseServiceHelper.getTotalNumber( TAG_BILL_LICENSE_GROPUPID );
        // 每个许可1000次
        return licNum*1000;
    }

    @Override
    public Map<String, Date> getBillTimeRange(){
        // 检查该应用（收费的类型应用）授权的开始日期和结束日期
        // hasLicense
        // beginDate
        // expireDate
        Map<String, Date> dateMap = LicenseServiceHelper.getGroupTimeRange(TAG_BILL_LICENSE_GROPUPID);
        // The callers here read the beginDate and expireDate keys from this map.
        return dateMap;
    }

    /**
     * Cache-aside per account: the key embeds the account id, and the account id is also passed to
     * CacheUtil. Passing refreshCache as true forces a database read. A null database result is
     * not cached, so every call retries the query until a summary row exists.
     */
    public OpenApiBillModel getBillModelFromCache(boolean refreshCache) {
        String accountId = RequestContext.get().getAccountId();
        String cacheKey = "OpenApiBillModel-" + accountId;
        OpenApiBillModel model = (OpenApiBillModel) CacheUtil.getCacheByKey(CacheType, cacheKey, accountId);
        if (refreshCache || model == null) {
            // Get from db.
            model = this.getBillModelFromDb();
            if (model != null) {
                CacheUtil.setCacheByKey(CacheType, cacheKey, model, CacheTimeout, accountId);
            }
        }

        return model;
    }

    private Date getBillStatDate() {
        // 授权起始时间
        Map<String, Date> dateMap = getBillTimeRange();
        return dateMap.get("beginDate");
    }

    private Date getBillExpireDate() {
        // 授权过期时间
        Map<String, Date> dateMap = getBillTimeRange();
        return dateMap.get("expireDate");
    }

    private OpenApiBillModel getBillModelFromDb () {
        // Cache Miss: Get from db.
        String sql = "select ftime,fcnt,fsuccesscnt,fbillcnt from t_openapi_statdata_sum where ftype=11 ";
        // Reads the summary row of type 11; only the first row is used, and no row yields null.
        // The columns give the calculation time in epoch milliseconds, the licensed count, the
        // credit count and the billed count.
        OpenApiBillModel model = DB.query(DBRoute.basedata, sql, null, (rs) -> {
            while(rs.next()) {
                long time = rs.getLong("ftime");
                long licenseCnt = rs.getLong("fcnt");
                long creditCnt = rs.getLong("fsuccesscnt");
                long billCnt = rs.getLong("fbillcnt");

                Date caclDate = new Date(time);
                // Both licence dates go through getBillTimeRange, so LicenseServiceHelper is
                // called twice per database read.
                Date licenseStart = getBillStatDate();
                Date licenseTo = getBillExpireDate();
                // Missing licence dates become epoch zero, which checkAppBillLicense reads as no
                // expiry.
                if (licenseStart == null) {
                    licenseStart = new Date(0L);
                }
                if (licenseTo == null) {
                    licenseTo = new Date(0L);
                }
                return new OpenApiBillModel(getBillEnabled(), licenseCnt, creditCnt, billCnt, caclDate, licenseStart, licenseTo);
            }
            return null;
        });
        return model;

    }

    private boolean getEnableOperationApiLicense() {
        return "true".equals(McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BizObj_LICENSE, "false"));
    }

    public boolean checkLicenseByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
        if (getEnableOperationApiLicense()) {
            // Results are cached per app, object and user within the account, so a licence change
            // takes effect only after the cached entry expires.
            String cacheKey = "BizObjLic-" + bizAppID + "-" + bizObjID + "-" + userID;
            LicenseCheckResult license = (LicenseCheckResult) CacheUtil.getCacheByKey(CacheType, cacheKey, RequestContext.get().getAccountId());
            if (license == null) {
                license = LicenseServiceHelper.checkByAppAndBizObj(bizAppID, bizObjID, userID);
                CacheUtil.setCacheByKey(CacheType, cacheKey, license, CacheTimeout, RequestContext.get().getAccountId());
            }

            // When no check result is available the request is allowed.
            if (license != null) {
                if (! license.getHasLicense()) {
                    String licenseMsg = ResManager.loadKDString("没有此业务对象的许可",  "ApiLicense_1", "bos-open-base");
                    String msg = String.format("OpenAPI-%1s : bizAppId:%2s, bizObjId:%3s, userId:%4s, errorMsg:%5s",
                        licenseMsg,
                        bizAppID,
                        bizObjID,
                        userID + "(" + RequestContext.get().getUserName() + ")",
                        license.getMsg());
                    logger.error( msg );
                    throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
                }
            }
        }
        // Only failures throw; the returned boolean is always true.
        return true;
    }
}
