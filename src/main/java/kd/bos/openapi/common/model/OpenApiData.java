/*
 * Mutable holder for the runtime settings of one interface. It covers identity and names, app and
 * cloud ids, url and request method, service and definition kinds, target class and method,
 * WebService parameters, plugin names, digest templates, and flags such as async, repeat-request
 * check, desensitize and multi-language. It has no logic: each getter returns the field as last
 * set. Object fields stay null and flags stay false until a setter runs, and maps are kept by
 * reference, not copied.
 */
package kd.bos.openapi.common.model;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

/**
 * 接口运行时数据，由接口定义（openapi_apilist）生成
 */
public class OpenApiData {

    private long apiId;

    private String apiNumber;

    private String apiName;

    /**
     * Localized name kept beside the plain apiName; the two are set separately, and nothing here
     * keeps them in step.
     */
    private ILocaleString apiNameML;

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 应用ID
     */
    private String appRealId;

    private String cloudId;

    private String url;

    /**
     * ApiServiceType.get maps a stored integer code to this enum and throws OpenApiException for
     * an unknown code.
     */
    private ApiServiceType apiServiceType;

    /**
     * HttpMethod.fromCode returns null when nothing matches, so this field can be null even after
     * being set from a code.
     */
    private HttpMethod httpMethod;

    private String bizObject;

    private String className;

    private String methodName;

    private String namespace;

    private String wsInputParam;

    private String wsOutputParam;

    private String wsMethodName;

    private boolean outParaWithoutStatus;

    /**
     * ApiDefType.getApiDefType falls back to REST, so a value obtained through it is never null.
     */
    private ApiDefType apiDefType;

    /**
     * 业务操作编码
     */
    private String apiOperationType;

    private boolean dyObjResult;

    private boolean desensitize;

    private boolean async;

    private boolean checkRepeatReq;

    private Map<String, String> defaultHeaders;

    private String deserializerPlugin;

    private String serializerPlugin;

    /**
     * 路径变量接口的地址模板，普通接口为 null
     */
    private ApiUriModel apiUriModel;

    private boolean muliLang;

    /**
     * Input and output digest templates are stored as given and are not checked here.
     */
    private String inDigestTemplate;

    private String outDigestTemplate;

    /**
     * A free-form string; nothing in this class ties it to the PluginType enum.
     */
    private String plugintype;

    /**
     * 插件类名 -> 来源类型
     */
    private Map<String, Integer> pluginOriginTypeMap;

    public long getApiId() {
        return apiId;
    }

    public void setApiId(long apiId) {
        this.apiId = apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public ILocaleString getApiNameML() {
        return apiNameML;
    }

    public void setApiNameML(ILocaleString apiNameML) {
        this.apiNameML = apiNameML;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public void setAppRealId(String appRealId) {
        this.appRealId = appRealId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(ApiServiceType apiServiceType) {
        this.apiServiceType = apiServiceType;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getWsInputParam() {
        return wsInputParam;
    }

    public void setWsInputParam(String wsInputParam) {
        this.wsInputParam = wsInputParam;
    }

    public String getWsOutputParam() {
        return wsOutputParam;
    }

    public void setWsOutputParam(String wsOutputParam) {
        this.wsOutputParam = wsOutputParam;
    }

    public String getWsMethodName() {
        return wsMethodName;
    }

    public void setWsMethodName(String wsMethodName) {
        this.wsMethodName = wsMethodName;
    }

    public boolean isOutParaWithoutStatus() {
        return outParaWithoutStatus;
    }

    public void setOutParaWithoutStatus(boolean outParaWithoutStatus) {
        this.outParaWithoutStatus = outParaWithoutStatus;
    }

    public ApiDefType getApiDefType() {
        return apiDefType;
    }

    public void setApiDefType(ApiDefType apiDefType) {
        this.apiDefType = apiDefType;
    }

    /**
     * The code is a String, so comparing it with an ApiOperationType goes through getOp, for
     * example "query".
     */
    public String getApiOperationType() {
        return apiOperationType;
    }

    public void setApiOperationType(String apiOperationType) {
        this.apiOperationType = apiOperationType;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public void setCheckRepeatReq(boolean checkRepeatReq) {
        this.checkRepeatReq = checkRepeatReq;
    }

    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * The map is stored by reference, so later changes by the caller show up through
     * getDefaultHeaders.
     */
    public void setDefaultHeaders(Map<String, String> defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
    }

    public String getDeserializerPlugin() {
        return deserializerPlugin;
    }

    public void setDeserializerPlugin(String deserializerPlugin) {
        this.deserializerPlugin = deserializerPlugin;
    }

    public String getSerializerPlugin() {
        return serializerPlugin;
    }

    public void setSerializerPlugin(String serializerPlugin) {
        this.serializerPlugin = serializerPlugin;
    }

    /**
     * Callers test for null before calling isMatch, since ordinary interfaces have no template
     * here.
     */
    public ApiUriModel getApiUriModel() {
        return apiUriModel;
    }

    public void setApiUriModel(ApiUriModel apiUriModel) {
        this.apiUriModel = apiUriModel;
    }

    public boolean isMuliLang() {
        return muliLang;
    }

    public void setMuliLang(boolean muliLang) {
        this.muliLang = muliLang;
    }

    public String getInDigestTemplate() {
        return inDigestTemplate;
    }

    public void setInDigestTemplate(String inDigestTemplate) {
        this.inDigestTemplate = inDigestTemplate;
    }

    public String getOutDigestTemplate() {
        return outDigestTemplate;
    }

    public void setOutDigestTemplate(String outDigestTemplate) {
        this.outDigestTemplate = outDigestTemplate;
    }

    public String getPlugintype() {
        return plugintype;
    }

    public void setPlugintype(String plugintype) {
        this.plugintype = plugintype;
    }

    public Map<String, Integer> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    /**
     * As with defaultHeaders, the map is kept by reference, not copied.
     */
    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }
}
