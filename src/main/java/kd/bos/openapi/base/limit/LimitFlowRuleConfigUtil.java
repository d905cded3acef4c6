/*
 * Keeps flow-control (rate-limit) rules in the monitoring rule store in step with the
 * open-platform limit strategy settings. Callers pass either a resource id with a count, or a
 * strategy id whose current detail entries are diffed against a previously published "id@resource"
 * list. Both routes build rule requests and hand them to batchUpdateFlowRuleNew, or in the older
 * path to batchUpdateFlowRule. These look up the existing rule for each resource and turn the
 * request into an add, update or delete, where a count of zero or less means delete.
 * syncFlowRuleVo works the other way: it reads the configured rule rows from the basedata tables,
 * keeps those with a positive count, and adds to the monitor any resource it lacks for the current
 * account.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LimitFlowRuleConfigUtil {

    private static final Log log = LogFactory.getLog(LimitFlowRuleConfigUtil.class);

    /**
     * Values written into a rule's requestType by the create and batch methods below.
     */
    public static final int REQUEST_TYPE_DELETE = 3;
    public static final int REQUEST_TYPE_ADD = 0;
    public static final int REQUEST_TYPE_UPDATE = 2;
    public static final String LIMIT_APP_DEFAULT = "default";
    /**
     * Fixed strategy, grade and control behaviour given to every rule this class builds; none of
     * them is read from the strategy record.
     */
    public static final int FLOW_STRATEGY = 0;
    public static final int FLOW_GRADE = 1;
    public static final int FLOW_CONTROL_BEHAVIOR = 0;
    public static final String FLOW_APP_NAME = "default";
    public static final String FLOW_RULE_SERVICE = "FlowRuleService";
    public static final String FIND_RULE_BY_RESOURCE = "findRuleByResource";
    public static final String UPDATE_RULE_SERVICE = "updateRuleService";
    public static final String UPDATE_RULE_LIST_SERVICE = "updateRuleListService";
    public static final String RESOURCE_TYPE = "resourcetype";
    private static final String OPENAPI_LIMIT_STRATEGY = "openapi_limit_strategy"; //开放平台限流策略配置
    private static final String LIMIT_ENTRY = "limitentryentity"; //限流策略-限流策略详情
    public static final String RESOURCE = "resource";   //限流策略详情-资源编码
    private static final String COUNT = "count"; //数量
    /**
     * Field paths on a detail entry. updateFlowRule(String, String) reads THIRD_ID when the
     * strategy's resourcetype equals RESOURCE_TYPE_THIRD, and API_ID otherwise.
     */
    public static final String THIRD_ID = "third.id";
    public static final String API_ID = "api.id";
    public static final String NIMIN_ID = "nimin.id";
    public static final String RESOURCE_TYPE_THIRD = "0";
    /**
     * Separates the detail id from the resource code in each published entry, as in "id@resource".
     */
    public static final String RULE_SPLIT = "@";
    public static final String SPLIT = ",";
    public static final String RESOURCE_TYPE_NIMIN = "2";
    public static final String RESOURCE_NIMIN_ID = "0";
    public static final String STATINTERVAL = "statinterval";
    public static final String OPENAPI = "OpenApi";


    /**
     * Builds an ADD request of the older FlowRule type with the fixed defaults. Unlike
     * createFlowRuleVo, it sets no id and no stat interval; batchUpdateFlowRule uses it when no
     * rule exists yet for the resource.
     */
    public static FlowRule createFlowRule(String resourceThirdId, int limitCount) {
        FlowRule flowRuleVo = new FlowRule();
        flowRuleVo.setCount(limitCount);
        flowRuleVo.setAppName(FLOW_APP_NAME);
        flowRuleVo.setControlBehavior(FLOW_CONTROL_BEHAVIOR);
        flowRuleVo.setGrade(FLOW_GRADE);
        flowRuleVo.setLimitApp(LIMIT_APP_DEFAULT);
        flowRuleVo.setResource(resourceThirdId);
        flowRuleVo.setStrategy(FLOW_STRATEGY);
        flowRuleVo.setRequestType(REQUEST_TYPE_ADD);
        return flowRuleVo;
    }

    /**
     * description: create limit strategy for biz center
     *
     * @param resourceThirdId: biz center third resource id
     * @param limitCount:      limit count value
     * @param statInterval:    limit statInterval value
     * @return: FlowRuleVo
     */
    public static FlowRuleVo createFlowRuleVo(String resourceThirdId, int limitCount, int statInterval) {
        FlowRuleVo flowRuleVo = new FlowRuleVo();
        // A new id is generated on every call, so two calls for the same resource produce rules
        // with different ids.
        flowRuleVo.setId(String.valueOf(ID.genLongId()));
        flowRuleVo.setCount(limitCount);
        flowRuleVo.setAppName(FLOW_APP_NAME);
        flowRuleVo.setControlBehavior(FLOW_CONTROL_BEHAVIOR);
        flowRuleVo.setGrade(FLOW_GRADE);
        flowRuleVo.setLimitApp(LIMIT_APP_DEFAULT);
        flowRuleVo.setResource(resourceThirdId);
        flowRuleVo.setStrategy(FLOW_STRATEGY);
        flowRuleVo.setRequestType(REQUEST_TYPE_ADD);
        flowRuleVo.setStatInterval(statInterval);
        return flowRuleVo;
    }

    /**
     * description: create limit strategy for biz center
     *
     * @param resourceThirdId: biz center third resource id
     * @param limitCount:      limit count value
     * @return: FlowRuleVo
     */
    public static FlowRuleVo createFlowRuleVo(String resourceThirdId, int limitCount) {
        // Same as the three-argument form, except that the stat interval is not set here.
        FlowRuleVo flowRuleVo = new FlowRuleVo();
        flowRuleVo.setId(String.valueOf(ID.genLongId()));
        flowRuleVo.setCount(limitCount);
        flowRuleVo.setAppName(FLOW_APP_NAME);
        flowRuleVo.setControlBehavior(FLOW_CONTROL_BEHAVIOR);
        flowRuleVo.setGrade(FLOW_GRADE);
        flowRuleVo.setLimitApp(LIMIT_APP_DEFAULT);
        flowRuleVo.setResource(resourceThirdId);
        flowRuleVo.setStrategy(FLOW_STRATEGY);
        flowRuleVo.setRequestType(REQUEST_TYPE_ADD);
        return flowRuleVo;
    }


    /**
     * update limit strategy for biz center
     *
     * @param accountId     ：biz center ID
     * @param resourceThirdId:resource code
     * @param limitCount      : limit count value
     */
    public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount) {
        // Maps the account and third-party resource to the limit resource id. If that id comes
        // back empty, updateFlowRuleByResourceId returns without doing anything.
        String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, resourceThirdId);
        updateFlowRuleByResourceId(flowLimitResId, limitCount);
    }

    /**
     * update limit strategy for biz center
     *
     * @param accountId     ：biz center ID
     * @param resourceThirdId:resource code
     * @param limitCount      :  limit count value
     * @param statInterval    :  limit interval value
     */
    public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount, int statInterval) {
        String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, resourceThirdId);
        updateFlowRuleByResourceId(flowLimitResId, limitCount, statInterval);
    }

    /**
     * update limit strategy for biz center
     *
     * @param resourceId ： resourceid
     * @param limitCount : limit count value
     */
    public static void updateFlowRuleByResourceId(String resourceId, int limitCount) {
        // An empty resource id is ignored rather than sent to the rule service.
        if (StringUtil.isEmpty(resourceId)) {
            return;
        }
        // Only resource and count are set. batchUpdateFlowRule uses them to find the existing rule
        // and decide between add, update and delete, so a limitCount of zero or less removes the
        // rule.
        FlowRule rule = new FlowRule();
        rule.setResource(resourceId);
        rule.setCount(limitCount);
        List<FlowRule> list = new ArrayList<>();
        list.add(rule);
        batchUpdateFlowRule(list);
    }

    /**
     * update limit strategy for biz center
     *
     * @param resourceId   : resource id
     * @param limitCount   : limit count value
     * @param statInterval : limit statInterval time
     */
    public static void updateFlowRuleByResourceId(String resourceId, int limitCount, int statInterval) {
        if (StringUtil.isEmpty(resourceId)) {
            return;
        }
        // Carries resource, count and stat interval. batchUpdateFlowRuleNew copies count and
        // interval onto the existing rule, or creates a new one when none exists.
        FlowRuleVo rule = new FlowRuleVo();
        rule.setResource(resourceId);
        rule.setCount(limitCount);
        rule.setStatInterval(statInterval);
        List<FlowRuleVo> list = new ArrayList<>();
        list.add(rule);
        batchUpdateFlowRuleNew(list);
    }
    /**
     * 对比已发布的详情与当前限流策略详情，新增、更新或删除对应的限流规则
     *
     * @param limitRuleId:     限流策略id
     * @param ruleDetailIds: 已发布的限流策略详情，每项为 详情id@资源编码
     */
    public static void updateFlowRule(String limitRuleId, String ruleDetailIds) {
        //基于限流策略id，获取限流策略配置
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(limitRuleId)), OPENAPI_LIMIT_STRATEGY);
        // A strategy id that matches no record stops the whole update before any rule is touched.
        if (object == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Can't find object by limitRuleId:%s.", limitRuleId);
        }
        List<String> ruleDetailIdList = StringUtil.strToList(ruleDetailIds);
        Map<Long, String> ruleDetailMap = new HashMap<>();
        List<Long> beforeIdList = new ArrayList<>(); //发布成功的资源id
        List<Long> afterIdList = new ArrayList<>(); //本次需要发布的资源id
        if (CollectionUtil.isNotEmpty(ruleDetailIdList)) {
            ruleDetailIdList.forEach(ruleDetail -> {
                // Each entry must have the form id@resource with a numeric id. Without the
                // separator, details[1] throws; a non-numeric id throws NumberFormatException.
                String[] details = ruleDetail.split(RULE_SPLIT);
                Long beforeId = Long.parseLong(details[0]);
                // Current entries written further down overwrite these keys, so for an id present
                // in both lists the current resource code is the one used.
                ruleDetailMap.put(beforeId, details[1]);
                beforeIdList.add(beforeId); //已经发布的详细数据
            });
        }
        Integer limitCount = object.getInt(COUNT);
        Integer statinterval = object.getInt(STATINTERVAL);
        String resourceType = object.getString(RESOURCE_TYPE);
        DynamicObjectCollection limitObjectList = object.getDynamicObjectCollection(LIMIT_ENTRY);
        limitObjectList.forEach(dynamicObject -> {
            // When resourcetype is "0", entries are keyed by third-party id; otherwise they are
            // keyed by API id. The published list must use the same key, or every entry counts as
            // both added and deleted.
            Long ruleDetailId = dynamicObject.getLong(RESOURCE_TYPE_THIRD.equalsIgnoreCase(resourceType) ? THIRD_ID : API_ID);
            afterIdList.add(ruleDetailId);
            ruleDetailMap.put(ruleDetailId, dynamicObject.getString(RESOURCE));//本次发布的详细数据 : id -> 资源编码
        });
        // Worked example: with published ids [1,2] and current ids [2,3], updateList is [2],
        // deleteList is [1] and addList is [3]. The list contains checks are linear, so the cost
        // grows with the product of both sizes.
        List<Long> updateList = beforeIdList.stream().filter(num -> afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> deleteList = beforeIdList.stream().filter(num -> !afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> addList = afterIdList.stream().filter(num -> !beforeIdList.contains(num)).collect(Collectors.toList());
        List<FlowRuleVo> flowRuleList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(addList)) {
            addList.forEach(ruleDetailId -> {
                // Ids without a resource code are skipped, because no rule can be addressed
                // without one.
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRuleVo rule = new FlowRuleVo();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    rule.setCount(limitCount);
                    rule.setStatInterval(statinterval);
                    flowRuleList.add(rule);
                }
            });
        }
        // Updates are built exactly like adds. batchUpdateFlowRuleNew decides from the rule store
        // whether each one becomes an ADD or an UPDATE.
        if (CollectionUtil.isNotEmpty(updateList)) {
            updateList.forEach(ruleDetailId -> {
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRuleVo rule = new FlowRuleVo();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    rule.setCount(limitCount);
                    rule.setStatInterval(statinterval);
                    flowRuleList.add(rule);
                }
            });
        }
        if (CollectionUtil.isNotEmpty(deleteList)) {
            deleteList.forEach(ruleDetailId -> {
                // A deleted id only appears in the published list, so its resource code is the one
                // published earlier.
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRuleVo rule = new FlowRuleVo();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    rule.setStatInterval(statinterval);
                    rule.setCount(-1); //-1标识删除
                    flowRuleList.add(rule);
                }
            });
        }
        // Adds, updates and deletes go out in one call, in that order. An empty list returns at
        // once.
        batchUpdateFlowRuleNew(flowRuleList);
    }

    /**
     * Older path built on the FlowRule type and the dispatched FlowRuleService. Each resource is
     * looked up, the request is turned into ADD, UPDATE or DELETE, and all requests are sent
     * together in one updateRuleListService call after the loop. An exception raised during the
     * lookups means nothing is sent, and any exception is rethrown as OpenApiException.
     */
    public static void batchUpdateFlowRule(List<FlowRule> flowRuleList) {
        if (CollectionUtil.isEmpty(flowRuleList)) {
            return;
        }
        List<FlowRule> updateRuleList = new ArrayList<>();
        try {
            for (FlowRule flowRule : flowRuleList) {
                String flowLimitResId = flowRule.getResource();
                int limitCount = flowRule.getCount();
                //查询资源是否已存在限流规则
                FlowRule flowRuleVo = (FlowRule) DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper",
                        "api", FLOW_RULE_SERVICE, FIND_RULE_BY_RESOURCE, new Object[]{flowLimitResId});
                if (flowRuleVo == null) {
                    // There is no rule and no positive count, so there is nothing to delete and
                    // the resource is left out of the batch.
                    if (limitCount <= 0) {
                        continue;
                    }
                    flowRuleVo = createFlowRule(flowLimitResId, limitCount);
                } else {
                    // The found rule object is reused, so the request keeps its existing fields
                    // and only the count and request type change.
                    if (limitCount <= 0) {
                        //删除流控规则
                        flowRuleVo.setRequestType(REQUEST_TYPE_DELETE);
                    } else {
                        flowRuleVo.setCount(limitCount);
                        flowRuleVo.setRequestType(REQUEST_TYPE_UPDATE);
                    }
                }
                updateRuleList.add(flowRuleVo);
            }
            //批量修改
            DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper",
                    "api", FLOW_RULE_SERVICE, UPDATE_RULE_LIST_SERVICE, new Object[]{updateRuleList});
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "batch update flowRule list error:");
        }
    }

    /**
     * Same decision as batchUpdateFlowRule, but against the Armor data source. Each rule is
     * written by its own updateRule call inside the loop, so a failure partway through leaves the
     * earlier rules already applied. For example, an existing rule with count 5 becomes UPDATE, an
     * existing rule with -1 becomes DELETE, a missing rule with 0 is skipped, and a missing rule
     * with 5 becomes ADD with a new id.
     */
    public static void batchUpdateFlowRuleNew(List<FlowRuleVo> flowRuleVos) {
        if (CollectionUtil.isEmpty(flowRuleVos)) {
            return;
        }
        try {
            for (FlowRuleVo flowRule : flowRuleVos) {
                String flowLimitResId = flowRule.getResource();
                int limitCount = flowRule.getCount();
                int statInterval = flowRule.getStatInterval();
                //查询资源是否已存在限流规则
                List<FlowRuleVo> flowRuleVoList = EyeFlowRuleManager.getArmorDataSource().getRule(flowLimitResId, FlowRuleVo.class);
                // Only the first rule returned for the resource is changed; any further rules for
                // it are left as they are.
                FlowRuleVo flowRuleVo = new FlowRuleVo();
                if (CollectionUtil.isNotEmpty(flowRuleVoList)) {
                    flowRuleVo = flowRuleVoList.get(0);
                }
                if (CollectionUtil.isEmpty(flowRuleVoList)) {
                    if (limitCount <= 0) {
                        continue;
                    }
                    flowRuleVo = createFlowRuleVo(flowLimitResId, limitCount, statInterval);
                } else {
                    if (limitCount <= 0) {
                        //删除流控规则
                        flowRuleVo.setRequestType(REQUEST_TYPE_DELETE);
                    } else {
                        flowRuleVo.setCount(limitCount);
                        flowRuleVo.setStatInterval(statInterval);
                        flowRuleVo.setRequestType(REQUEST_TYPE_UPDATE);
                    }
                }
                EyeFlowRuleManager.getArmorDataSource().updateRule(flowRuleVo);
            }
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "batch update flowRule list error:");
        }
    }

    /**
     * Adds rules configured in the database that the monitor lacks for the current account. Rules
     * are only added through this path; none are updated or deleted.
     */
    public static void syncFlowRuleVo() {
        try {
            List<FlowRuleVo> ruleList = EyeFlowRuleManager.getArmorDataSource().getRule(OPENAPI, FlowRuleVo.class);
            //同步本次账号数据同步情况
            List<FlowRuleVo> ruleListByMonitor = ruleList.stream().filter(f -> f.getResource().contains(RequestContext.get().getAccountId())).collect(Collectors.toList());
            List<FlowRuleVo> flowRuleVos = compareAndSyncFlowRule(ruleListByMonitor);
            if (CollectionUtil.isEmpty(flowRuleVos)) {
                return;
            }
            // All missing rules are written in one updateRuleLs batch, and their count is logged.
            EyeFlowRuleManager.getArmorDataSource().updateRuleLs(flowRuleVos);
            log.info(String.format("数据中心 %s " + ",本次限流数据同步成功数据数据 %s " + "条;", RequestContext.get().getAccountId(), flowRuleVos.size()));
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, " setLimitRule flowRule list error, call FlowRuleService error:" + e.getMessage(), new Object[]{e});
        }
    }

    /**
     * description: 对比差异化的记录进行同步
     *
     * @param ruleListByMonitor: 监控中已有的限流规则
     * @return： List<FlowRuleVo> 本次需要同步的数据集合
     */
    public static List<FlowRuleVo> compareAndSyncFlowRule(List<FlowRuleVo> ruleListByMonitor) {
        // The query has no account condition, so the comparison starts from every configured row.
        List<FlowRuleDto> ruleListByAccount = LimitFlowRuleConfigUtil.getFlowRuleListByAccount();
        // Rows with a count of zero or less are never added back to the monitor.
        ruleListByAccount = ruleListByAccount.stream().filter(c -> c.getCount() > 0).collect(Collectors.toList());
        Set<String> ruleListByMonitorResource = new HashSet<>();
        if (CollectionUtil.isNotEmpty(ruleListByMonitor)) {
            ruleListByMonitorResource = ruleListByMonitor.stream().map(FlowRuleVo::getResource).collect(Collectors.toSet());
        }
        Set<String> ruleListByAccountResource = ruleListByAccount.stream().map(FlowRuleDto::getFresource).collect(Collectors.toSet());
        // Example: database resources {A,B,C} and monitor resources {B,D} give {A,C}. D stays in
        // the monitor untouched.
        Set<String> result = relativeComplement(ruleListByAccountResource, ruleListByMonitorResource);
        if (CollectionUtil.isEmpty(result)) {
            return Collections.emptyList();
        }
        // If two rows share a resource code, both pass this filter and both become ADD requests.
        List<FlowRuleDto> addResources = ruleListByAccount.stream().filter(c -> result.contains(c.getFresource())).collect(Collectors.toList());
        List<FlowRuleVo> flowRuleVos = new ArrayList<>();
        addResources.forEach(addResource -> {
            FlowRuleVo flowRuleVo = new FlowRuleVo();
            flowRuleVo.setResource(addResource.getFresource());
            flowRuleVo.setLimitApp(LIMIT_APP_DEFAULT);
            flowRuleVo.setGrade(FLOW_GRADE);
            flowRuleVo.setCount(addResource.getCount());
            flowRuleVo.setStrategy(FLOW_STRATEGY);
            flowRuleVo.setControlBehavior(FLOW_CONTROL_BEHAVIOR);
            flowRuleVo.setStatInterval(addResource.getFstatinterval());
            // Each rebuilt rule gets a new id rather than the database row id.
            flowRuleVo.setId(String.valueOf(ID.genLongId()));
            flowRuleVo.setRequestType(REQUEST_TYPE_ADD);
            flowRuleVo.setAppName(FLOW_APP_NAME);
            flowRuleVos.add(flowRuleVo);
        });
        return flowRuleVos;
    }

    /**
     * description: 求差集
     *
     * @param set1: 集合1
     * @param set2: 集合2
     * @return: java.util.Set<T>
     */
    public static <T> Set<T> relativeComplement(Set<T> set1, Set<T> set2) {
        // Returns the elements of set1 that are absent from set2, as a new set; for example,
        // {a,b,c} and {b,d} give {a,c}. A null set1 gives null, and a null set2 returns set1
        // itself rather than a copy.
        if (null == set1) {
            return null;
        } else if (null == set2) {
            return set1;
        }
        Set<T> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        Set<T> result = new HashSet<T>(set1);
        result.removeAll(intersection);
        return result;
    }

    public static List<FlowRuleDto> getFlowRuleListByAccount() {
        // The right join returns one row per detail record, with its config columns repeated on
        // each row.
        String sql = "select config.fid, config.fnumber, config.fmasterid, config.fresourcetype, config.fcount, config.fcontrolbehavior, config.fstrategy, config.fgrade, config.fstatinterval,\n" +
                "       detail.fentryid,detail.fresource,detail.fthirdid,detail.fapiid,detail.fappname,detail.flimitapp\n" +
                "from t_open_rule_config config right join t_open_rule_config_detail detail\n" +
                "on config.fid = detail.fid;\n";
        List<FlowRuleDto> ruleListConfig = new ArrayList<>(100);
        ruleListConfig = DB.query(DBRoute.basedata, sql, res -> {
            List<FlowRuleDto> flowRuleDtos = new ArrayList<>(100);
            FlowRuleDto flowRuleVo = null;
            while (res.next()) {
                flowRuleVo = new FlowRuleDto();
                // Numeric columns are read as strings and parsed with valueOf, so a null or
                // non-numeric value in any of them ends the whole query with an exception.
                flowRuleVo.setFid(Long.valueOf(res.getString("fid")));
                flowRuleVo.setFnumber(res.getString("fnumber"));
                flowRuleVo.setFstatinterval(Integer.valueOf(res.getString("fstatinterval")));
                flowRuleVo.setCount(Integer.valueOf(res.getString("fcount")));
                flowRuleVo.setFmasterid(Long.valueOf(res.getString("fmasterid")));
                flowRuleVo.setFresourcetype(res.getString("fresourcetype"));
                flowRuleVo.setFstrategy(res.getString("fstrategy"));
                flowRuleVo.setFgrade(res.getString("fgrade"));
                flowRuleVo.setFcontrolbehavior(Integer.valueOf(res.getString("fcontrolbehavior")));
                flowRuleVo.setFentryid(Long.valueOf(res.getString("fentryid")));
                flowRuleVo.setFthirdid(Long.valueOf(res.getString("fthirdid")));
                flowRuleVo.setFapiid(Long.valueOf(res.getString("fapiid")));
                flowRuleVo.setFresource(res.getString("fresource"));
                flowRuleVo.setFappname(res.getString("fappname"));
                flowRuleVo.setFlimitapp(res.getString("flimitapp"));
                flowRuleDtos.add(flowRuleVo);
            }
            return flowRuleDtos;
        });
        // Rows come back in the database's order, with one FlowRuleDto per detail row.
        return ruleListConfig;
    }

}
