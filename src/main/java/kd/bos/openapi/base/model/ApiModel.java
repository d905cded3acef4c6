/*
 * ApiModel turns one API definition record (a DynamicObject) into typed settings that later
 * request handling reads through getters. The constructor does almost all of the work. It first
 * builds the request and response parameter lists, the select set and the multi-valued request
 * paths, then the plugin settings. It then branches on the service type: OPERATION reads form,
 * operation and query settings, CUSTOM and CUSTSERVLET read class and method names, and SCRIPT
 * loads resources and compiles a script. Later steps read lists that earlier steps filled, so the
 * order of the init calls matters. Filter rows are built only on the first getFilterList call and
 * are then cached by URL.
 */
package kd.bos.openapi.base.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.base.script.resource.ResourceCategory;
import kd.bos.openapi.base.util.CompareTypeUtil;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.PluginInfo;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.PluginUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds the parsed definition of one API. Final fields are fixed in the constructor. Fields that
 * only some service types use stay null or false for the other types, and a few flags can be
 * changed later through setters.
 */
@SdkInternal
public class ApiModel {

    /**
     * Resource project name passed to ResManager.loadKDString for this class's localized error
     * messages.
     */
    private static final String BOS_OPEN_BASE = "bos-open-base";

    private static final String OPENAPI_APILIST = "openapi_apilist";

    /**
     * Entity number taken from bizobject_id, set only for OPERATION services. It drives the
     * operation-type lookup and filter field metadata.
     */
    private String formId;

    /**
     * Required for OPERATION services; an empty value aborts construction. It is compared
     * case-insensitively against the query, deleteentryrows and appendentryrows operations.
     */
    private String operation;

    /**
     * 动作类型
     */
    private String operationType;

    /**
     * Parsed from the httpmethod string code for every service type.
     */
    private final HttpMethod httpMethod;

    /**
     * Comma-joined "field mode" pairs from orderby_entry, falling back to "id asc" when there are
     * no rows.
     */
    private String orderBy;

    /**
     * 结果返回的属性
     */
    private final Set<String> selectSet;

    /**
     * 请求参数
     */
    private final List<ApiRequestModel> requestList;

    /**
     * Full dotted paths of request parameters that accept several values, for example "items.qty".
     * Built once from requestList.
     */
    private final Set<String> reqMulValParams;

    /**
     * 结果参数
     */
    private final List<ApiResponseModel> responseList;
    /**
     * 定义接口的动态对象（openapi_apilist）
     */
    private final DynamicObject api;
    /**
     * 接口APIID
     */
    private final long id;

    /**
     * 接口编码
     */
    private final String number;

    /**
     * 接口名称
     */
    private final String name;
    /**
     * 接口名称多语
     */
    private final ILocaleString nameML;
    /**
     * 应用编码
     */
    private final String appId;
    /**
     * 应用ID
     */
    private final String appRealId;

    /**
     * 云编码
     */
    private String cloudId;

    /**
     * API调用路径
     */
    private final String url;

    /**
     * 接口服务类型
     */
    private final ApiServiceType apiServiceType;

    /**
     * Number of the referenced business object, or null when the record has no bizobject.
     */
    private String bizObject;

    /**
     * Read only when the operation is query; stays false otherwise.
     */
    private boolean isDyObjResult;

    /**
     * Read from the extension entry for OPERATION services only; false when the key is absent.
     */
    private boolean isSerializeDefaultValue = false;

    /**
     * Property paths used for querying. Set only for OPERATION services and null for the other
     * types.
     */
    private Set<String> querySelect;

    private String saveParam;

    /**
     * className, methodName, wsMethodName and plugintype are filled only for CUSTOM and
     * CUSTSERVLET services.
     */
    private String className;

    private String methodName;

    /**
     * namespace and the web-service parameter fields are read for every service type.
     */
    private final String namespace;

    private final String wsInputParam;

    private final String wsOutputParam;

    private final ApiDefType apiDefType;

    private String plugintype;

    private boolean isOutParaWithoutStatus;

    private boolean isDesensitize;

    /**
     * Compiled only for SCRIPT services; null when the compiled script counts as empty.
     */
    private OpenApiScript apiScript;

    /**
     * Resource rows, loaded only for SCRIPT services before the script is compiled.
     */
    private List<ApiResourceModel> resourceList;

    /**
     * Header name to configured default value. It is null rather than empty when the record has no
     * header rows.
     */
    private Map<String, String> defaultHeaders;

    /**
     * Header names that never get a configured default value; getHeaderdefaultvalues skips rows
     * with these names.
     */
    private static final Set<String> ignoreDefaultHeaders = new HashSet<>(10);

    static {
        ignoreDefaultHeaders.add("accessToken");
        ignoreDefaultHeaders.add("Idempotency-Key");
    }
    private String wsMethodName;

    /**
     * Stays false unless the operation is query and the record enables org_author_filter.
     */
    private boolean orgAuthorFilter = false;

    /**
     * Class names of descriptors typed as ApiPlugin, read from the hiddenplugin extension value.
     */
    private final List<String> apiPlugin;

    /**
     * Value of the maxsaveentrysize extension entry, converted through DataUtil.i. The raw value
     * is null when the key is missing.
     */
    private Integer maxEntrySize;

    private final boolean checkRepeatReq;

    /**
     * Set at most once by initApiPlugin; a second deserializer descriptor aborts construction.
     */
    private String apiDeserializerPlugin;

    /**
     * Set at most once by initApiPlugin; a second serializer descriptor aborts construction.
     */
    private String apiSerializerPlugin;

    /**
     * Plugin class name to origin type, filled by initApiPlugin. The field initializer runs before
     * the constructor body, so the map already exists when initApiPlugin writes to it.
     */
    private Map<String, Integer> pluginOriginTypeMap = new HashMap<>(4);

    /**
     * Parsed from the ismulilang extension entry for OPERATION services; false otherwise or when
     * the key is absent.
     */
    private boolean isMuliLang;

    private boolean isAsync;

    private String inDigestTemplate;

    private String outDigestTemplate;

    public boolean isDesensitize() {
        return isDesensitize;
    }

    public void setDesensitize(boolean desensitize) {
        isDesensitize = desensitize;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }

    public String getWsMethodName() {
        return wsMethodName;
    }

    /**
     * Reads every setting from the record in a fixed order. A null record throws OpenApiException
     * with HTTP_BAD_REQUEST before any field is read.
     */
    public ApiModel(DynamicObject api) {
        if (api == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("api 不能为空。", "ApiModel_0",
                    BOS_OPEN_BASE));
        }
        this.api = api;
        this.apiServiceType = ApiServiceType.get(api.getInt("apiservicetype"));
        this.httpMethod = HttpMethod.fromCode(api.getString("httpmethod"));
        // requestList must exist before initReqMulValParams, which streams over it. responseList
        // must exist before initQuerySelect and initApiScript use it.
        this.requestList = initRequestModel();
        this.reqMulValParams = initReqMulValParams();
        this.responseList = initResponseModel();
        this.selectSet = initSelect();
        this.url = api.getString("urlformat");
        this.isAsync = api.getBoolean("isasync");
        this.id = api.getLong("id");
        this.number = api.getString("number");
        this.name = api.getString("name");
        this.nameML = api.getLocaleString("name");
        this.appId = api.getString("appid.number");
        this.appRealId = api.getString("appid.id");
        // The application may have no business cloud; cloudId then stays null.
        DynamicObject dynamicObject = api.getDynamicObject("appid.bizcloud");
        if (dynamicObject != null) {
            this.cloudId = dynamicObject.getString("number");
        }
        this.namespace = api.getString("namespace");
        this.wsInputParam = api.getString("wsinputparam");
        this.wsOutputParam = api.getString("wsoutputparam");
        this.apiDefType = ApiDefType.getApiDefType(api.getString("apideftype"));
        this.isOutParaWithoutStatus = api.getBoolean("isoutparawithoutstatus");
        Object maxEntrySizeStr = getValueFromExtEntry("maxsaveentrysize");
        maxEntrySize = DataUtil.i(maxEntrySizeStr);
        this.checkRepeatReq = api.getBoolean("check_repeat_req");
        // Besides returning the ApiPlugin names, this call fills apiSerializerPlugin,
        // apiDeserializerPlugin and pluginOriginTypeMap. It can throw, which aborts construction.
        this.apiPlugin = initApiPlugin();
        inDigestTemplate = api.getString("indigesttemplate");
        outDigestTemplate = api.getString("outdigesttemplate");
        if (ApiServiceType.OPERATION == apiServiceType) {
            // Runs after responseList is built, because initQuerySelect reads it through
            // getResponseList.
            this.querySelect = initQuerySelect();
            this.formId = api.getString("bizobject_id");
            this.operation = api.getString("operation");
            if (StringUtil.isEmpty(operation)) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("操作不能为空。", "ApiModel_1", ResSystemType.ACTION.getType()));
            }
            // Empty when orderby_entry has no rows. For example, rows (number, asc) and
            // (createtime, desc) give "number asc,createtime desc".
            this.orderBy = initOrderBy();
            if (StringUtil.isEmpty(orderBy)) {
                this.orderBy = "id asc";
            }
            if (api.getDynamicObject("bizobject") != null) {
                this.bizObject = api.getDynamicObject("bizobject").getString("number");
            } else {
                this.bizObject = null;
            }
            this.saveParam = api.getString("saveoperation");
            // The case-insensitive match means that only the query operation picks up these two
            // flags.
            if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
                this.orgAuthorFilter = api.getBoolean("org_author_filter");
                this.isDyObjResult = api.getBoolean("isdyobjresult");
            }
            this.isDesensitize = api.getBoolean("isdesensitize");
            // Query, deleteentryrows and appendentryrows have no entry in the form's operation
            // metadata, so operationType stays null for them. Every other operation takes the
            // "type" value from the metadata of formId.
            if (!(ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(operation)
                    || ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(operation))) {
                Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(formId, operation);
                operationType = (String) opMap.get("type");
            }
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other
            // value gives false.
            Object value = getValueFromExtEntry("ismulilang");
            if (value != null) {
                this.isMuliLang = Boolean.parseBoolean(value.toString());
            } else {
                this.isMuliLang = false;
            }
            Object isserializedefaultvalue = getValueFromExtEntry("isserializedefaultvalue");
            if (isserializedefaultvalue != null) {
                this.isSerializeDefaultValue = Boolean.parseBoolean(isserializedefaultvalue.toString());
            } else {
                this.isSerializeDefaultValue = false;
            }
        }

        else if (ApiServiceType.CUSTOM == apiServiceType || ApiServiceType.CUSTSERVLET == apiServiceType) {
            this.className = api.getString("classname");
            this.methodName = api.getString("methodname");
            this.wsMethodName = api.getString("wsmethodname");
            this.plugintype = api.getString("plugintype");
        } else if (ApiServiceType.SCRIPT == apiServiceType) {
            this.resourceList = initResourceModel();
            this.apiScript = initApiScript();
        }

        // Default headers are read for every service type, not only for one branch.
        Map<String, String> headerdefaultvalues = getHeaderdefaultvalues(api);
        this.defaultHeaders = headerdefaultvalues;

    }

    /**
     * Builds the default-header map from headerentryentity. It returns null when there are no
     * rows. Rows whose name is in ignoreDefaultHeaders and rows with an empty default value are
     * skipped. For a repeated header name, the later row's value replaces the earlier one.
     */
    private static Map<String, String> getHeaderdefaultvalues(DynamicObject api) {
        DynamicObjectCollection headerentryentity = (DynamicObjectCollection) api.get("headerentryentity");
        if (null == headerentryentity || headerentryentity.isEmpty()) {
            return null;
        }
        Map<String, String> headerdefaultvalues = new HashMap<>();
        headerentryentity.forEach(c -> {
            String headname = c.getString("headername");
            if (ignoreDefaultHeaders.contains(headname)) {
                return;
            }
            String headerDefaultValue = c.getString("headerdefaultvalue");
            if (StringUtil.isNotEmpty(headerDefaultValue)) {
                headerdefaultvalues.put(headname, headerDefaultValue);
            }
        });
        return headerdefaultvalues;
    }

    /**
     * Kept out of both fastjson and Jackson serialization, so serializing the model never emits
     * the raw record.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public DynamicObject getApi() {
        return api;
    }

    public String getFormId() {
        return formId;
    }

    public String getOperation() {
        return operation;
    }

    public String getOperationType() {
        return operationType;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Map<String, String> getDefaultHeaders() {
        return this.defaultHeaders;
    }

    public void setDefaultHeaders(Map<String, String> headers) {
        this.defaultHeaders = headers;
    }

    public String getInDigestTemplate() {
        return this.inDigestTemplate;
    }

    public void setInDigestTemplate(String inDigestTemplate) {
        this.inDigestTemplate = inDigestTemplate;
    }

    public String getOutDigestTemplate() {
        return this.outDigestTemplate;
    }

    public void setOutDigestTemplate(String outDigestTemplate) {
        this.outDigestTemplate = outDigestTemplate;
    }

    public List<ApiRequestModel> getRequestList() {
        return requestList;
    }

    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }

    /**
     * Looks up the filter list cached under this API's url. On a miss, or when the cache holds
     * null, it builds the list with initFilter and stores it before returning. Building needs
     * formId, so it only works for OPERATION services.
     */
    @SuppressWarnings("unchecked")
    public List<ApiFilterModel> getFilterList() {
        List<ApiFilterModel> filterList = (List<ApiFilterModel>) LocalCacheUtil
                .getCacheByKey("kd.bos.openapi.base.model.ApiFilterModel", url);
        if (filterList != null) {
            return filterList;
        }
        filterList = initFilter();
        LocalCacheUtil.setCacheByKey("kd.bos.openapi.base.model.ApiFilterModel", url, filterList);
        return filterList;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ILocaleString getNameML() {
        return nameML;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getUrl() {
        return url;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public String getBizObject() {
        return bizObject;
    }

    public boolean isDyObjResult() {
        return isDyObjResult;
    }

    public boolean isSerializeDefaultValue() {
        return isSerializeDefaultValue;
    }

    public boolean isOutParaWithoutStatus() {
        return isOutParaWithoutStatus;
    }

    public Set<String> getSelectSet() {
        return selectSet;
    }

    /**
     * Matches the stored integer against the ordinals of GET and POST, and throws OpenApiException
     * for any other code.
     */
    private HttpMethod initHttpMethod() {
        // 获取请求方式
        int method = api.getInt("httpmethod");
        if (HttpMethod.GET.ordinal() == method) {
            return HttpMethod.GET;
        } else if (HttpMethod.POST.ordinal() == method) {
            return HttpMethod.POST;
        } else {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("错误的请求方式：%d。", "ApiModel_1", BOS_OPEN_BASE), method);
        }
    }

    /**
     * Joins order rows in their stored order, adding a comma before every pair except the first.
     */
    private String initOrderBy() {
        StringBuilder orderBy = new StringBuilder();
        DynamicObjectCollection orderEntry = api.getDynamicObjectCollection("orderby_entry");
        for (DynamicObject object : orderEntry) {
            orderBy.append(orderBy.length() == 0 ? "" : ",");
            orderBy.append(object.getString("order_field")).append(' ').append(object.getString("order_mode"));
        }
        return orderBy.toString();
    }

    /**
     * Creates one ApiRequestModel per bodyentryentity row, keeping row order and passing the
     * service type to each model.
     */
    private List<ApiRequestModel> initRequestModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("bodyentryentity");
        List<ApiRequestModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            // 添加模型
            list.add(new ApiRequestModel(entry, apiServiceType));
        }
        return list;
    }

    /**
     * Collects the full paths of multi-valued request parameters. For OPERATION services a
     * parameter counts when its type is entries or an array type; for other types its isMulValue
     * flag decides. Names are grouped by parent id. Names under pid 0 are kept as they are, and
     * the rest are prefixed with the parent path. For example, "qty" under "items" (id 5, pid 0)
     * becomes "items.qty".
     */
    private Set<String> initReqMulValParams() {
        final Map<Long, Set<String>> mulValPidMap;
        if (apiServiceType == ApiServiceType.OPERATION) {
            mulValPidMap = requestList.stream()
                    .filter(it -> DataType.ENTRIES.type().equals(it.getParamType()) || DataType.isArray(it.getParamType()))
                    .collect(Collectors.groupingBy(BaseApiParamModel::getPid,
                            Collectors.mapping(BaseApiParamModel::getParamName, Collectors.toSet())));
        } else {
            mulValPidMap = requestList.stream().filter(BaseApiParamModel::isMulValue)
                    .collect(Collectors.groupingBy(BaseApiParamModel::getPid,
                            Collectors.mapping(BaseApiParamModel::getParamName, Collectors.toSet())));
        }
        // With no multi-valued parameters, this returns an immutable empty set, so callers must
        // not add to it.
        if (CollectionUtil.isEmpty(mulValPidMap)) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>(16);
        // pid==0出现在最外层的属性
        Map<Long, ApiRequestModel> idMap =
                requestList.stream().collect(Collectors.toMap(BaseApiParamModel::getId, Function.identity()));
        for (Map.Entry<Long, Set<String>> entry : mulValPidMap.entrySet()) {
            Long pid = entry.getKey();
            Set<String> paramNames = entry.getValue();
            if (pid == 0) {
                result.addAll(paramNames);
                continue;
            }
            for (String paramName : paramNames) {
                result.add(getParentParamName(pid, idMap) + paramName);
            }
        }
        return result;
    }

    /**
     * Builds the dotted path of parent names for pid recursively, with a trailing dot; it returns
     * "" for pid 0. For example, pid 7 names "b", whose pid 3 names "a" with pid 0, giving "a.b.".
     * A pid missing from idMap throws IllegalArgumentException.
     */
    public String getParentParamName(Long pid, Map<Long, ApiRequestModel> idMap) {
        // 最外层属性，返回空串
        if (pid == 0) {
            return "";
        }
        ApiRequestModel model = idMap.get(pid);
        if (model == null) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("请求参数ID值为[ %d ]的属性未找到上级，请检查API配置是否正常。", "ApiModel_2", BOS_OPEN_BASE), pid));
        }
        String fullParentParamName = model.getParamName() + ".";
        String parent = getParentParamName(model.getPid(), idMap);
        // The parent path is empty only at the top level; otherwise it goes in front of this
        // level's "name.".
        if (!StringUtil.isEmpty(parent)) {
            fullParentParamName = parent + fullParentParamName;
        }

        return fullParentParamName;
    }

    /**
     * Creates one ApiResponseModel per respentryentity row in row order, passing the service type.
     */
    private List<ApiResponseModel> initResponseModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("respentryentity");
        List<ApiResponseModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            // 添加模型
            list.add(new ApiResponseModel(entry, apiServiceType));
        }
        return list;
    }

    /**
     * Builds one ApiFilterModel per filter_entity row with brackets, field, value and logic link.
     * The compare type comes from the stored enum name together with the field's metadata, so an
     * unknown enum name throws IllegalArgumentException. A non-empty constant is parsed as JSON,
     * and a parse failure becomes an OpenApiException that names the filter column.
     */
    private List<ApiFilterModel> initFilter() {
        DynamicObjectCollection filterEntry = api.getDynamicObjectCollection("filter_entity");
        List<ApiFilterModel> rows = new ArrayList<>(filterEntry.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        for (DynamicObject entry : filterEntry) {
            ApiFilterModel row = new ApiFilterModel();
            row.setEntityNumber(formId);
            row.setLeftBracket(entry.getString("filter_left_bracket"));
            String filterColumn = entry.getString("filter_column");
            row.setFieldName(filterColumn);
            CompareTypeEnum typeEnum = CompareTypeEnum.valueOf(entry.getString("filter_compare"));
            row.setCompareType(CompareTypeUtil.getCompareType(typeEnum, FilterField.create(entityType, filterColumn)));
            row.setFilterValue(entry.getString("filter_value"));
            row.setRightBracket(entry.getString("filter_right_bracket"));
            row.setLogic(entry.getString("filter_link"));

            String filterConstant = entry.getString("filter_constant");
            if (StringUtil.isNotEmpty(filterConstant)) {
                try {
                    row.setConstantValue(JsonUtil.parseJson(filterConstant));
                } catch (Exception e) {
                    throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                            String.format(ResManager.loadKDString("条件字段 %s 的比较常量值解析失败。", "ApiModel_3", BOS_OPEN_BASE), filterColumn));
                }
            }

            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the query path set from the response models. First it records (id, propName) for each
     * multi-basedata field.
     */
    private Set<String> initQuerySelect() {
        Set<Pair<Long, String>> mbId = getResponseList().stream()
            .filter(it -> DynamicPropertyUtil.isMb(it.getDataModel()))
            .map(it -> new Pair<>(it.getId(), it.getPropName()))
            .collect(Collectors.toSet());
        // Combo field title entries are left out. A dotted name whose parent is a multi-basedata
        // field gets "fbasedataid" inserted at the length of the parent's name, which relies on
        // the child name starting with the parent's name. For example, parent "mulbd" (length 5)
        // and child "mulbd.name" give "mulbd.fbasedataid.name".
        Set<String> selectSet = getResponseList().stream()
            .filter(it -> !DynamicPropertyUtil.isComBoFieldTitle(it.getDataModel()))
            .map(it -> {
                Optional<Pair<Long, String>> mb = mbId.stream().filter(p -> p.getKey().equals(it.getPid()))
                    .findFirst();
                if (it.getPropName().contains(".") && mb.isPresent()) {
                    int lastIndexOf = mb.get().getValue().length();
                    return it.getPropName().substring(0, lastIndexOf) + "." + "fbasedataid"
                        + it.getPropName().substring(lastIndexOf);
                }
                return it.getPropName();

            })
            .collect(Collectors.toSet());
        // Each multi-basedata field also selects its own id, for example "mulbd.id".
        selectSet.addAll(
            mbId.stream().map(it -> it.getValue() + "." + "id").collect(Collectors.toSet()));
        return selectSet;
    }

    public Set<String> getQuerySelect() {
        return querySelect;
    }

    public String getSaveParam() {
        return saveParam;
    }

    /**
     * Builds the ordered select set from respentryentity in a single pass. Rows with an empty
     * respparamname are skipped. For CUSTOM and CUSTSERVLET services, respObjPropName stays the
     * empty string.
     */
    private Set<String> initSelect() {
        DynamicObjectCollection respCollection = api.getDynamicObjectCollection("respentryentity");
        // 忽略重复的属性，使用LinkedHashSet，保证查询所有属性的sql有序
        Set<String> set = new LinkedHashSet<>(respCollection.size());
        // key-respentryentity.id ; value-respobjpropname
        Set<Pair<Object, String>> mbSet = new HashSet<>();
        // Ids and names of sub-entry and link-entry rows, so their child rows can be selected by a
        // shorter name.
        Set<Pair<Object, String>> pidSubEntrySet = new HashSet<>();
        for (DynamicObject resp : respCollection) {
            if (StringUtil.isEmpty(resp.getString("respparamname"))) {
                continue;
            }
            String respObjPropName = "";
            // 如果接口类型为自定义，无需查询DB
            if (!(ApiServiceType.CUSTOM == apiServiceType || ApiServiceType.CUSTSERVLET == apiServiceType)) {
                // 此处存储的是对象的实际属性对象，如 id, entryentity.id, entryentity.seq,
                // entryentity.subentryentity.id
                // e.g. entryentity.subentryentity.qty
                respObjPropName = resp.getString("respobjpropname");
            }
            // Parent lookups only see rows handled earlier in the loop, so a parent row must come
            // before its children to affect them.
            Optional<String> subEntryProp = pidSubEntrySet.stream().filter(it -> it.getKey().equals(resp.get("pid")))
                .map(Pair::getValue).findFirst();
            Optional<String> mbProp = mbSet.stream().filter(it -> it.getKey().equals(resp.get("pid"))).map(Pair::getValue)
                .findFirst();
            String respDataModel = resp.getString("resp_data_model");

            // Multi-basedata fields add the name itself plus ".id" and ".fbasedataid".
            if (DynamicPropertyUtil.isMb(respDataModel)) {
                mbSet.add(new Pair<>(resp.get("id"), respObjPropName));
                set.add(respObjPropName);
                set.add(respObjPropName + "." + "id");
                set.add(respObjPropName + "." + "fbasedataid");
            }
            // 实体类型，查询实体属性及其id
            else if (DynamicPropertyUtil.isEntry(respDataModel)) {
                // Entries add the name and ".id". Sub and link entries also add the last segment,
                // so "entryentity.subentryentity" adds "subentryentity" and "subentryentity.id".
                set.add(respObjPropName);
                set.add(respObjPropName + "." + "id");
                // 分录模型，存储最顶层子分录的pid，子分录下的属性查询时只查询最后一个属性名称，subentryentity.qty,等同于查询qty属性
                if (SubEntryProp.class.getSimpleName().equals(respDataModel)
                    || LinkEntryProp.class.getSimpleName().equals(respDataModel)) {
                    pidSubEntrySet.add(new Pair<>(resp.get("id"), respObjPropName));
                    String sub = respObjPropName.substring(respObjPropName.lastIndexOf('.') + 1);
                    set.add(sub);
                    set.add(sub + "." + "id");
                }
            }
            // 普通属性
            else {
                set.add(respObjPropName);
                // A child of a sub-entry also adds its name cut after the last dot of the parent's
                // name. For example, parent "entryentity.subentryentity" has its last dot at 11,
                // so "entryentity.subentryentity.qty" adds "subentryentity.qty".
                if (subEntryProp.isPresent()) {
                    set.add(respObjPropName.substring(subEntryProp.get().lastIndexOf('.') + 1));
                }
                else if (mbProp.isPresent()) {
                    int lastIndexOf = mbProp.get().length();
                    String parentName = respObjPropName.substring(0, lastIndexOf);
                    String leafName = respObjPropName.substring(lastIndexOf + 1);
                    set.add(parentName);
                    set.add(parentName + "." + "fbasedataid");
                    set.add(parentName + "." + "fbasedataid" + "." + leafName);

                    // When the multi-basedata field itself sits under a sub-entry, the same paths
                    // are added again without the text up to the first dot of the sub-entry's
                    // name. So "entryentity.subentryentity.mulbd" also yields
                    // "subentryentity.mulbd.fbasedataid".
                    Optional<DynamicObject> parent = respCollection.stream()
                        .filter(it -> it.get("id").equals(resp.get("pid"))).findFirst();
                    if (parent.isPresent()) {
                        Optional<String> pp = pidSubEntrySet.stream()
                            .filter(it -> it.getKey().equals(parent.get().get("pid"))).map(Pair::getValue).findFirst();
                        if (pp.isPresent()) {
                            parentName = parentName.substring(pp.get().indexOf('.') + 1);
                            set.add(parentName + "." + "fbasedataid");
                            set.add(parentName + "." + "fbasedataid" + "." + leafName);
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * Returns the raw ext_value of the first extentity row whose ext_key equals key. It returns
     * null when the collection is empty or no row matches, and stops scanning at the first match.
     */
    private Object getValueFromExtEntry(String key) {
        DynamicObjectCollection extEntity = api.getDynamicObjectCollection("extentity");
        if (CollectionUtils.isEmpty(extEntity)) {
            return null;
        }
        Object value = null;
        for (DynamicObject obj : extEntity) {
            if (key.equals(obj.getString("ext_key"))) {
                value = obj.get("ext_value");
                break;
            }
        }
        return value;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getWsInputParam() {
        return wsInputParam;
    }

    public String getWsOutputParam() {
        return wsOutputParam;
    }

    public ApiDefType getApiDefType() {
        return apiDefType;
    }

    public OpenApiScript getInScript() {
        return null;
    }

    public OpenApiScript getOutScript() {
        return null;
    }

    public OpenApiScript getApiScript(){
        return this.apiScript;
    }

    /**
     * Compiles the text stored under scriptTag. It returns null when the text is empty or the
     * compiled script counts as empty.
     */
    private OpenApiScript getScript(String scriptTag) {
        String script = api.getString(scriptTag);
        if (StringUtil.isEmpty(script)) {
            return null;
        }
        OpenApiScript apiScript = OpenApiScript.compile(script);
        if (OpenApiScriptUtil.isEmptyScript(apiScript)) {
            return null;
        }
        return apiScript;
    }

    /**
     * Compiles prescript_tag against a context of resource aliases, request names and response
     * names. Names go into the context in that order, so a later name equal to an earlier key
     * replaces it. An unknown resource category name makes valueOf throw IllegalArgumentException.
     */
    private OpenApiScript initApiScript() {
        String script = api.getString("prescript_tag");
        Map<String, Object> ctx = new HashMap<>(16);
        for (ApiResourceModel model : resourceList) {
            ctx.put(model.getResAlias(), ResourceCategory.valueOf(model.getResCategory())
                    .createResource(model.getResRef(), model.getResAlias()));
        }
        for (ApiRequestModel model : requestList) {
            ctx.put(model.getParamName(), Reference.create(model.getParamName()));
        }
        for (ApiResponseModel model : responseList) {
            ctx.put(model.getParamName(), Reference.create(model.getParamName()));
        }
        OpenApiScript apiScript = OpenApiScript.compile(script, ctx);
        if (OpenApiScriptUtil.isEmptyScript(apiScript)) {
            return null;
        }
        return apiScript;
    }

    /**
     * Creates one ApiResourceModel per resourceentity row in row order.
     */
    private List<ApiResourceModel> initResourceModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("resourceentity");
        List<ApiResourceModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            list.add(new ApiResourceModel(entry));
        }
        return list;
    }

    public Set<String> getReqMulValParams() {
        return reqMulValParams;
    }

    public boolean isOrgAuthorFilter() {
        return orgAuthorFilter;
    }

    /**
     * Parses the hiddenplugin extension string into plugin descriptors and skips null ones. A
     * single descriptor can carry several types, so one class can be both an ApiPlugin and the
     * serializer. Any second serializer or deserializer throws UnsupportedOperationException.
     * Origin types are recorded only when non-null.
     */
    private List<String> initApiPlugin() {
        Object hiddenPlugin = getValueFromExtEntry("hiddenplugin");
        String pluginInfoStr = DataUtil.s(hiddenPlugin);
        // An empty or missing hiddenplugin value returns an immutable empty list, and all plugin
        // fields keep their defaults.
        if (StringUtil.isEmpty(pluginInfoStr)) {
            return Collections.emptyList();
        }
        List<PluginInfo> pluginDescriptions = PluginUtil.getPluginInfo(pluginInfoStr);
        List<String> plugins = new ArrayList<>(pluginDescriptions.size());
        for (PluginInfo pluginDes : pluginDescriptions) {
            if (pluginDes == null) {
                continue;
            }
            String className = pluginDes.getClassName();
            if (pluginDes.getTypes().contains(PluginType.ApiPlugin)) {
                plugins.add(className);
            }
            if (pluginDes.getTypes().contains(PluginType.ApiSerializerPlugin)) {
                if (apiSerializerPlugin != null) {
                    throw new UnsupportedOperationException(
                            "only supported one plugin implement " + ApiSerializerPlugin.class.getSimpleName());
                }
                apiSerializerPlugin = className;
            }
            if (pluginDes.getTypes().contains(PluginType.ApiDeserializerPlugin)) {
                if (apiDeserializerPlugin != null) {
                    throw new UnsupportedOperationException(
                            "only supported one plugin implement " + ApiDeserializerPlugin.class.getSimpleName());
                }
                apiDeserializerPlugin = className;
            }
            Integer originType = pluginDes.getOriginType();
            if (originType != null) {
                pluginOriginTypeMap.put(className, originType);
            }
        }
        return plugins;
    }

    public List<String> getApiPlugin() {
        return apiPlugin;
    }

    /**
     * 获取保存操作单次处理最大值
     */
    public Integer getMaxEntrySize() {
        return maxEntrySize;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public String getApiDeserializerPlugin() {
        return apiDeserializerPlugin;
    }

    public String getApiSerializerPlugin() {
        return apiSerializerPlugin;
    }

    public boolean isMuliLang() {
        return isMuliLang;
    }

    public void setMuliLang(boolean muliLang) {
        isMuliLang = muliLang;
    }

    public String getPlugintype() {
        return plugintype;
    }

    public void setPlugintype(String plugintype) {
        this.plugintype = plugintype;
    }

    /**
     * Returns the field's own map, so changes made by a caller are seen by this model.
     */
    public Map<String, Integer> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    /**
     * Replaces the whole map filled during construction; passing null leaves
     * getPluginOriginTypeMap returning null.
     */
    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }

}
