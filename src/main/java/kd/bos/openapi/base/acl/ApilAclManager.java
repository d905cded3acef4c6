/*
 * Builds and caches access-rule models for APIs, for runtime business apps and for third-party
 * apps, reading openapi_apilist and the third-party app entity. It also offers boolean checks that
 * callers combine to decide a request. Each getter first looks in LocalCacheUtil under its own
 * cache name and key; on a miss it loads the record, builds the model and stores it for
 * CACHE_TIMEOUT seconds. Lookups that find nothing are not cached: API and app lookups return
 * null, and an unknown third-party id gets a fresh model holding only its code. The check methods
 * only read the models passed to them.
 */
package kd.bos.openapi.base.acl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口、运行时应用和第三方应用的访问规则（按数据中心缓存）。
 * <p>
 * 接口取自 openapi_apilist：id、urlformat、appid（所属业务应用：number、name、enable）、enable、
 * isanonymous（允许匿名访问）、isonlythirdappauth（只允许第三方应用授权访问）；enable 未设置时视为启用。
 * 第三方应用取自 openapi_3rdapps（见 ThirdAppSecurityUtil）。
 */
public class ApilAclManager {

    private static final Log log = LogFactory.getLog(ApilAclManager.class);

    private static final String API_ENTITY = "openapi_apilist";

    private static final String CACHE_THIRD_APP = "ThirdAppAclModel";

    private static final String CACHE_API = "ApiAclInfoModel";

    private static final String CACHE_APP = "AppAclModel";

    /**
     * 访问规则缓存时间（秒）
     */
    static final int CACHE_TIMEOUT = 60;

    /**
     * The id string goes through parseId, so a blank or non-numeric id loads nothing and gets the
     * deny model. Each allowapientry row triggers its own API load by id, and a row whose API no
     * longer exists passes null to model.add.
     */
    public static ThirdAppAclModel getThirdAppAclInfoModelFromCache(String thirdId) {
        ThirdAppAclModel model = (ThirdAppAclModel) LocalCacheUtil.getCacheByKey(CACHE_THIRD_APP, thirdId);
        if (model != null) {
            return model;
        }
        DynamicObject app = ThirdAppSecurityUtil.loadThirdApp(parseId(thirdId));
        model = new ThirdAppAclModel();
        if (app == null) {
            // 未知的应用：禁止访问
            model.setThirdAppCode(thirdId);
            return model;
        }
        model.setThirdAppCode(app.getString("number"));
        model.setAppAccess(ThirdAppSecurityUtil.isOn(app.get("enable")));
        model.setLastEnableTime(ThirdAppSecurityUtil.dateOf(app.get("startdate")));
        model.setLastStopTime(ThirdAppSecurityUtil.dateOf(app.get("enddate")));
        model.setAllowAllApi(ThirdAppSecurityUtil.isOn(app.get("allowallapi")));
        for (DynamicObject row : app.getDynamicObjectCollection("allowapientry")) {
            model.add(loadApiAcl(new QFilter("id", "=", ThirdAppSecurityUtil.longOf(row.get("apiid")))));
        }
        model.setAgencyUser(ThirdAppSecurityUtil.isOn(app.get("isagency")));
        Map<Long, Integer> agencyUsers = new HashMap<>();
        DynamicObjectCollection users = app.getDynamicObjectCollection("agentuserentry");
        // If a user id appears more than once, the later position wins: rows for user 7 at
        // positions 1 and 3 leave 7 mapped to 3.
        for (int i = 0; i < users.size(); i++) {
            // 值为代理用户的序号
            agencyUsers.put(ThirdAppSecurityUtil.longOf(users.get(i).get("userid")), i + 1);
        }
        model.setAgencyUserMap(agencyUsers);
        model.setCountry(app.getString("country"));
        model.setPreset(ThirdAppSecurityUtil.isOn(app.get("preset")));
        // Only a found app reaches the cache, so an unknown id is looked up again on every call.
        LocalCacheUtil.setCacheByKey(CACHE_THIRD_APP, thirdId, model, CACHE_TIMEOUT);
        return model;
    }

    /**
     * 按访问地址取接口的访问规则，接口不存在时为 null
     */
    public static ApiAclInfoModel getApiAclModelFromCache(String accessUrl) {
        if (StringUtil.isEmpty(accessUrl)) {
            return null;
        }
        ApiAclInfoModel model = (ApiAclInfoModel) LocalCacheUtil.getCacheByKey(CACHE_API, accessUrl);
        // A null load is not cached, so a URL with no API queries the database on each call.
        if (model == null) {
            model = loadApiAcl(new QFilter("urlformat", "=", accessUrl));
            if (model != null) {
                LocalCacheUtil.setCacheByKey(CACHE_API, accessUrl, model, CACHE_TIMEOUT);
            }
        }
        return model;
    }

    /**
     * 按应用编码取运行时应用（接口所属的业务应用）的访问规则，没有接口属于该应用时为 null
     */
    public static AppAclModel getAppAclInfoModelFromCache(String appId) {
        if (StringUtil.isEmpty(appId)) {
            return null;
        }
        AppAclModel model = (AppAclModel) LocalCacheUtil.getCacheByKey(CACHE_APP, appId);
        if (model != null) {
            return model;
        }
        // Takes one API whose business app number matches and reads the app through it. An app
        // that owns no APIs therefore looks the same as an unknown one and returns null.
        DynamicObject api = loadApi(new QFilter("appid.number", "=", appId));
        DynamicObject app = api == null ? null : api.getDynamicObject("appid");
        if (app == null) {
            return null;
        }
        model = new AppAclModel();
        model.setAppName(app.getString("name"));
        // A null enable counts as enabled; any other value goes through isOn, so "0" or false
        // disables the app.
        model.setEnable(app.get("enable") == null || ThirdAppSecurityUtil.isOn(app.get("enable")));
        LocalCacheUtil.setCacheByKey(CACHE_APP, appId, model, CACHE_TIMEOUT);
        return model;
    }

    /**
     * 是否允许匿名访问：系统支持匿名访问且接口允许匿名访问。接口不存在时不在此拦截，由接口存在性检查报告
     */
    public static boolean checkApiAnonymousAccess(ApiAclInfoModel api, boolean supportAnonymous) {
        if (api == null) {
            return true;
        }
        return supportAnonymous && api.isAnonymous();
    }

    public static boolean checkApiEnable(ApiAclInfoModel api) {
        return api != null && api.isEnable();
    }

    /**
     * 当前时间是否在第三方应用的启用期间内（未设置的起止时间不限）
     */
    public static boolean checkAppEnableDateRange(ThirdAppAclModel appAclModel) {
        Date now = new Date();
        Date start = appAclModel.getLastEnableTime();
        Date end = appAclModel.getLastStopTime();
        // Both bounds are inclusive, so a time equal to start or end passes. An end date one day
        // ago fails because now is after it.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /**
     * 接口所属的运行时应用是否允许访问，接口不属于任何应用时允许
     */
    public static boolean checkAppAclModel(String accessUrl, AppAclModel appModel) {
        if (appModel == null || appModel.isEnable()) {
            return true;
        }
        log.info(String.format("runtime app %s of api %s is disabled", appModel.getAppName(), accessUrl));
        return false;
    }

    public static boolean checkAgencyUser(ThirdAppAclModel appAclModel, long userId) {
        // userId is boxed to Long to match the map keys built in getThirdAppAclInfoModelFromCache.
        return appAclModel.getAgencyUserMap() != null && appAclModel.getAgencyUserMap().containsKey(userId);
    }

    /**
     * 访问地址是否在第三方应用可访问的接口中
     */
    public static boolean checkApiAct(String accessUrl, ThirdAppAclModel appAclModel) {
        if (accessUrl == null || appAclModel.getAllowApiMap() == null) {
            return false;
        }
        // Matches the exact urlformat string of each allowed API, with no pattern or prefix
        // matching; allowAllApi is not read here.
        return appAclModel.getAllowApiMap().values().stream().anyMatch(api -> accessUrl.equals(api.getUrl()));
    }

    /**
     * 按编码取第三方应用的id，不存在时为 null
     */
    public static Long getThirdIdByNum(String thirdAppNumber, String accountId) {
        if (StringUtil.isEmpty(thirdAppNumber)) {
            return null;
        }
        // Only the id column is read, by exact number match, and queryOne yields at most one row.
        DynamicObject app = QueryServiceHelper.queryOne(ThirdAppSecurityUtil.APP_ENTITY, "id",
                new QFilter[]{new QFilter("number", "=", thirdAppNumber)});
        return app == null ? null : app.getLong("id");
    }

    /**
     * Shared by the URL lookup and the allowed-API list of a third-party app, so both produce the
     * same model shape. apiServiceId holds the numeric id as a string.
     */
    private static ApiAclInfoModel loadApiAcl(QFilter filter) {
        DynamicObject api = loadApi(filter);
        if (api == null) {
            return null;
        }
        ApiAclInfoModel model = new ApiAclInfoModel();
        model.setApiServiceId(String.valueOf(api.getLong("id")));
        model.setUrl(api.getString("urlformat"));
        DynamicObject app = api.getDynamicObject("appid");
        model.setAppId(app == null ? null : app.getString("number"));
        model.setEnable(api.get("enable") == null || ThirdAppSecurityUtil.isOn(api.get("enable")));
        model.setAnonymous(ThirdAppSecurityUtil.isOn(api.get("isanonymous")));
        model.setOnlyThirdAppAuth(ThirdAppSecurityUtil.isOn(api.get("isonlythirdappauth")));
        return model;
    }

    /**
     * Works in two steps: queryOne finds only the id of one matching row, then loadSingle reads
     * the full record, including its referenced appid object.
     */
    private static DynamicObject loadApi(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(API_ENTITY, "id", new QFilter[]{filter});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), API_ENTITY);
    }

    static Long parseId(String thirdId) {
        try {
            // The text is trimmed before parsing, so " 15 " gives 15, while blank or non-numeric
            // text such as "abc" gives null instead of throwing.
            return StringUtil.isEmpty(thirdId) ? null : Long.valueOf(thirdId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
