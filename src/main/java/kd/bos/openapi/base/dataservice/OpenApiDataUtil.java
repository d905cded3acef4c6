/*
 * Resolves an incoming OpenAPI request to its definition and memoises the result in
 * LocalCacheUtil. Version-2 APIs are looked up by URL format in openapi_apilist, loaded as full
 * entities and wrapped in ApiModel; the apiId overload maps the id to its URL and reuses the URL
 * cache. Legacy 1.0 requests are identified by service type plus one of three things: form and
 * operation, service name, or AI command. They are queried from the apiservice forms through the
 * QFilter builders below and cached as OpenApiData under a composite key. Lookups that find
 * nothing are never cached, so they reach the database on each call.
 */
package kd.bos.openapi.base.dataservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiDataUtil {

    private static Log logger = LogFactory.getLog(OpenApiDataUtil.class);

    /**
     * Operation services are read from this new form; custom and AI services are read from the one
     * below.
     */
    private static final String FORMID_APISERVICE_NEW="open_apiservice_new";
    private static final String FORMID_APISERVICE="open_apiservice";
    public static final String APISERVICETYPE="apiservicetype";
    private static final String ENABLE="enable";
    private static final String APISERVICEID="id";
    private static final String APISERVICEID_ISDESENSITIZE="id,isdesensitize";
    private static final String APISERVICE_ISDESENSITIZE="isdesensitize";
    private static final String VERSION = "version";
    /**
     * Stored codes of the service type field, compared as strings in the filters: operation 0, AI
     * 1, custom 2.
     */
    private static final String APISERVICETYPE_OPERATION= "0";
    private static final String APISERVICETYPE_AI="1";
    private static final String APISERVICETYPE_CUSTOM="2";
    private static final String OP_FORMID="formId";
    private static final String OP_OPERATIONID="operationId";
    private static final String CUS_SERVICENAME="servicename";
    private static final String AP_COMMAND="command";
    private static final String SPLIT="-";

    /**
     * Matches urlformat exactly against version-2 rows only; the type column chooses which entity
     * is loaded in full by id. A missing row throws not-found instead of returning null, which
     * keeps nulls out of the URL cache.
     */
    private static ApiModel getApiModelFromDb(String url) {
        if (StringUtil.isEmpty(url)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求地址 [url] 不能为空。", "OpenApiDataUtil_0", "bos-open-base"));
        }

        DynamicObject one = QueryServiceHelper.queryOne("openapi_apilist", "id, apiservicetype", QFilterUtil.builder()
            .put("urlformat", "=", url).put(Version.VERSION, "=", Version.TWO.getVer()).build());
        if (one == null) {
            String tenantId = RequestContext.get().getTenantId();
            String accountId = RequestContext.get().getAccountId();
            String userName = RequestContext.get().getUserName();

            // Tenant, account and user go only to the log; the thrown message carries just the
            // URL.
            String logMsg = String.format("Cannot found OpenAPI(or disabled), tenantId: %s, accountId: %s, userName: %s, url:%s"
                , tenantId, accountId, userName, url);
            logger.info(logMsg);
            String msg = String.format("Cannot found OpenAPI(or disabled), url:%s", url);
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, msg);
        }
        Object pkValue = one.get("id");
        ApiServiceType type = ApiServiceType.get(one.getInt("apiservicetype"));
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, type.getEntityName());
        return new ApiModel(object);
    }

    /**
     * Cache-only read: returns null on a miss and never touches the database.
     */
    public static ApiModel getApiModelFromOnlyCache(String url) {
        if (StringUtil.isEmpty(url)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求地址 [url] 不能为空。", "OpenApiDataUtil_0", "bos-open-base"));
        }

        ApiModel apiModel = LocalCacheUtil.getCacheByKey(ApiModel.class, url);

        return apiModel;
    }

    /**
     * Any exception from the database path propagates, and nothing is cached in that case.
     */
    public static ApiModel getApiModelFromCache(String url) {
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromOnlyCache(url);
        if (apiModel != null) {
            return apiModel;
        }

        apiModel = OpenApiDataUtil.getApiModelFromDb(url);
        LocalCacheUtil.setCacheByKey(url, apiModel);
        return apiModel;
    }

    /**
     * Always queries openapi_apilist to turn the id into a URL; only the URL-to-model step is
     * cached.
     */
    public static ApiModel getApiModelFromCache(Long apiId) {
        if (apiId == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("apiId 不能为空。", "OpenApiDataUtil_1", "bos-open-base"));
        }

        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", "id,urlformat", new QFilter[]{
            new QFilter("id", "=", apiId)});
        if (api == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, String.format("Cannot found OpenAPI(or disabled), apiId:%s", apiId));
        }
        return OpenApiDataUtil.getApiModelFromCache(api.getString("urlformat"));
    }

    // 兼容老版本数据
    public static OpenApiData getApiOldModelFromCache(Map<String, String> params) {
        String formId = params.get(OP_FORMID);
        String operationId = params.get(OP_OPERATIONID);
        String apiservicetype = params.get(APISERVICETYPE);
        String servicename = params.get(CUS_SERVICENAME);
        String aiCommand = params.get(AP_COMMAND);
        String url = params.get("urlformat");

        // Type matching ignores case, but the raw parameter goes into the key, so "OPERATION" and
        // "operation" are cached under different keys. Example: type operation, form bd_x and
        // operation save give the key operation-bd_x-save. Any other type, including a missing
        // one, throws before the cache is read.
        String cacheKey="";
        if (ApiServiceType.OPERATION.name().equalsIgnoreCase(apiservicetype)) {
            cacheKey = apiservicetype + SPLIT + formId + SPLIT + operationId;
        }else if (ApiServiceType.CUSTOM.name().equalsIgnoreCase(apiservicetype)){
            cacheKey = apiservicetype + SPLIT + servicename;
        }else if (ApiServiceType.AI.name().equalsIgnoreCase(apiservicetype)){
            cacheKey = apiservicetype + SPLIT + aiCommand;
        }else{
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Invalid apiservicetype for API 1.0.");
        }
        OpenApiData apiModel = LocalCacheUtil.getCacheByKey(OpenApiData.class, cacheKey);
        if (apiModel != null) {
            return apiModel;
        }

        // A second dispatch on the same type builds the model from the matching service query.
        if (ApiServiceType.OPERATION.name().equalsIgnoreCase(apiservicetype)) {
            QFilter[] qFilters = getFilterforOp(formId,operationId);
            Map<String, Object> apiService = getApiserviceIdAndDesensize(FORMID_APISERVICE_NEW,qFilters);
            // The helper returns the id as a string, which is parsed to a long below.
            String apiid = apiService!=null? (String) apiService.get("id") : null;
            // Desensitisation defaults to true only when the map or its value is missing; the
            // helper itself stores false for an empty flag.
            Boolean apiIsDesensitize =apiService!=null && apiService.get(APISERVICE_ISDESENSITIZE)!=null? (Boolean) apiService.get(APISERVICE_ISDESENSITIZE) : Boolean.TRUE;
            if (apiid != null) {
                apiModel = new OpenApiData();
                apiModel.setApiId(Long.parseLong(apiid));
                apiModel.setApiServiceType(ApiServiceType.OPERATION);
                // check_repeat_req falls back to false if it is absent from the map.
                apiModel.setCheckRepeatReq((Boolean) apiService.getOrDefault("check_repeat_req", false));
                apiModel.setDesensitize(apiIsDesensitize);
            }
        }else if (ApiServiceType.CUSTOM.name().equalsIgnoreCase(apiservicetype)){
            // Custom and AI models set no desensitise flag, only the id, type and repeat-request
            // check.
            DynamicObject apiid = getApiserviceIdforCus(servicename);
            if (apiid != null) {
                apiModel = new OpenApiData();
                apiModel.setApiId(apiid.getLong(APISERVICEID));
                apiModel.setApiServiceType(ApiServiceType.CUSTOM);
                apiModel.setCheckRepeatReq(apiid.getBoolean("check_repeat_req"));
            }
        }else if (ApiServiceType.AI.name().equalsIgnoreCase(apiservicetype)){
            DynamicObject apiid = getApiserviceIdforAi(aiCommand);
            if (apiid != null) {
                apiModel = new OpenApiData();
                apiModel.setApiId(apiid.getLong(APISERVICEID));
                apiModel.setApiServiceType(ApiServiceType.AI);
                apiModel.setCheckRepeatReq(apiid.getBoolean("check_repeat_req"));
            }

        }else{
            throw new OpenApiException(ApiErrorCode.Data_Invalid,"Invalid apiservicetype for API 1.0.");
        }
        // Misses are not cached, so an absent service is queried again on each request.
        if (apiModel != null) {
            LocalCacheUtil.setCacheByKey(cacheKey, apiModel);
        }
        return apiModel;
    }

    static DynamicObject getApiserviceIdforOp(String formId, String operationKey){
        QFilter[] qFilters = getFilterforOp( formId, operationKey );
        return getApiserviceId(FORMID_APISERVICE_NEW,qFilters);
    }

    static DynamicObject getApiserviceIdforCus(String number){
        QFilter[] qFilters = getFilterforCus( number );
         return getApiserviceId( qFilters );
    }

    static DynamicObject getApiserviceIdforAi(String command){
        QFilter[] qFilters = getFilterforAi( command );
        return getApiserviceId(FORMID_APISERVICE,qFilters);
    }

    /**
     * Selects only enabled operation services with the given business object and operation,
     * excluding records whose version is "2".
     */
    private static QFilter[] getFilterforOp(String formId, String operationKey) {
        QFilter[] qFilters = new QFilter[5];
        qFilters[0] = new QFilter("bizobject", "=", formId);
        qFilters[1] = new QFilter("operation", "=", operationKey);
        qFilters[2]=new QFilter(APISERVICETYPE, "=", APISERVICETYPE_OPERATION);
        qFilters[3] = new QFilter(ENABLE, "=", "1");
        qFilters[4] = new QFilter(VERSION, "!=", "2");
        return qFilters;
    }

    private static QFilter[] getFilterforCus(String number) {
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("number", "=", number);
        qFilters[1]=new QFilter("apiservicetype", "=", APISERVICETYPE_CUSTOM);
        qFilters[2] = new QFilter(ENABLE, "=", "1");
        return qFilters;
    }

    private static QFilter[] getFilterforAi(String command) {
        QFilter[] qFilters = new QFilter[3];
        // Matches the command through the ainumber field of the aicommand reference.
        qFilters[0] = new QFilter("aicommand.ainumber", "=", command);
        qFilters[1]=new QFilter("apiservicetype", "=", APISERVICETYPE_AI);
        qFilters[2] = new QFilter(ENABLE, "=", "1");
        return qFilters;
    }

    /**
     * Uses the open_apiservice form by default.
     */
    private static DynamicObject getApiserviceId(QFilter[] qFilters){
        return getApiserviceId(FORMID_APISERVICE,qFilters);
    }

    /**
     * Returns the first row the query yields, with no ordering applied here, or null when nothing
     * matches; only id and check_repeat_req are selected.
     */
    private static DynamicObject getApiserviceId(String formId,QFilter[] qFilters){
        DynamicObjectCollection apis = getApis(formId,APISERVICEID+","+"check_repeat_req", qFilters);
        if (apis.size() > 0) {
            return apis.get(0);
        }
        return null;
    }

    /**
     * Packs the id as a string, the desensitise flag (false when the stored value is empty) and
     * check_repeat_req into a map; returns null when nothing matches.
     */
    private static Map<String,Object> getApiserviceIdAndDesensize(String formId,QFilter[] qFilters){
        DynamicObjectCollection apis = getApis(formId,APISERVICEID_ISDESENSITIZE+","+"check_repeat_req", qFilters);
        if (apis.size() > 0) {
            DynamicObject apiObj = apis.get(0);
            Map<String,Object> res = new HashMap<>(3);
            res.put(APISERVICEID,apiObj.getString(APISERVICEID));
            res.put(APISERVICE_ISDESENSITIZE, StringUtil.isNotEmpty(apiObj.getString(APISERVICE_ISDESENSITIZE))?Boolean.valueOf(apiObj.getBoolean(APISERVICE_ISDESENSITIZE)):Boolean.FALSE);
            res.put("check_repeat_req", apiObj.getBoolean("check_repeat_req"));
            return res;
                }
        return null;
    }

    private static DynamicObjectCollection getApis(String formId,  String selectFields, QFilter[] qFilters) {
        return QueryServiceHelper.query(formId, selectFields, qFilters);
    }
}
