/*
 * Implements the open-API data service that the gateway calls around each request. It resolves a
 * request URL (including REST path-variable URLs) to cached API metadata and enforces IP and
 * third-party-app access rules. It writes summary and optional full logs and feeds call
 * statistics. It also detects repeated requests within a 30-second window through a distributed
 * cache guarded by a distributed lock. Much of this reads the per-thread RequestContext (tenant,
 * account, third-party app id, user, trace id), so every public method assumes that context is
 * populated for the current request. Runtime settings come through getSysParameter, which only
 * accepts keys on a fixed whitelist.
 */
package kd.bos.openapi.base.dataservice;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.isc.util.format.Format;
import kd.bos.isc.util.misc.Json;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.ThirdAclExtManager;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.base.statdata.ApiStatService;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CommonDateUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 服务提供者实现类
 *
 */
public class OpenApiDataServiceImpl implements OpenApiDataService {

	private static final Log log = LogFactory.getLog(OpenApiDataServiceImpl.class);

	/**
	 * Not referenced by any method shown here.
	 */
	private static final String BOS_OPEN_ACTION = "bos-open-action";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * Literal text "null", compared against third-party app ids that arrive as the string "null"
	 * rather than a Java null.
	 */
	private static final String NULL = "null";
	private static final String COMMA = ",";

	/**
	 * Prefix marking version-2 URLs; some access checks (API disabled, app outside its enable
	 * dates) are enforced only for URLs starting with it.
	 */
	private static final String V2 = "/v2/";

	/**
	 * Duplicate-request window in milliseconds, used both as the age threshold and as the cache
	 * TTL; 30 * 1000 = 30000 ms.
	 */
	private static final int REP_TIMEOUT = 30 *  1000;

	@Override
	public OpenApiData getOpenApiData(String url) {
		String realUri = url;
		ApiUriModel apiUriModel = null;
		// A URL already present in the cache is used as is; only a miss triggers the comparatively
		// costly path-variable resolution below.
		ApiModel apiCacheData = OpenApiDataUtil.getApiModelFromOnlyCache(url);
		if (apiCacheData == null) {
			apiUriModel = getPathVariableApiUriModel(url);
			if (apiUriModel != null) {
				// For a path-variable match, metadata is loaded by the template URI, not by the
				// concrete request URL.
				realUri = apiUriModel.getApiUri();
			}
		}
		// If neither the URL nor a template resolves to an API, apiModel may be null and the
		// copying below would fail.
		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(realUri);
		OpenApiData openApiData = new OpenApiData();
		openApiData.setApiId(apiModel.getId());
		openApiData.setApiNumber(apiModel.getNumber());
		openApiData.setAppId(apiModel.getAppId());
		openApiData.setAppRealId(apiModel.getAppRealId());
		openApiData.setCloudId(apiModel.getCloudId());
		openApiData.setUrl(apiModel.getUrl());
		openApiData.setApiServiceType(apiModel.getApiServiceType());
		openApiData.setHttpMethod(apiModel.getHttpMethod());
		openApiData.setBizObject(apiModel.getBizObject());

		openApiData.setClassName(apiModel.getClassName());
		openApiData.setMethodName(apiModel.getMethodName());
		openApiData.setNamespace(apiModel.getNamespace());

		openApiData.setWsInputParam(apiModel.getWsInputParam());
		openApiData.setWsOutputParam(apiModel.getWsOutputParam());
		openApiData.setOutParaWithoutStatus(apiModel.isOutParaWithoutStatus());
		openApiData.setApiDefType(apiModel.getApiDefType());
		openApiData.setApiOperationType(apiModel.getOperation());
		openApiData.setWsMethodName(apiModel.getWsMethodName());
		openApiData.setDyObjResult(apiModel.isDyObjResult());
		openApiData.setDesensitize(apiModel.isDesensitize());
		openApiData.setAsync(apiModel.isAsync());
		openApiData.setCheckRepeatReq(apiModel.isCheckRepeatReq());
		openApiData.setDefaultHeaders(apiModel.getDefaultHeaders());
		openApiData.setDeserializerPlugin(apiModel.getApiDeserializerPlugin());
		openApiData.setSerializerPlugin(apiModel.getApiSerializerPlugin());
		openApiData.setApiUriModel(apiUriModel);
		openApiData.setMuliLang(apiModel.isMuliLang());
		openApiData.setInDigestTemplate(apiModel.getInDigestTemplate());
		openApiData.setOutDigestTemplate(apiModel.getOutDigestTemplate());
		openApiData.setApiName(apiModel.getName());
		openApiData.setApiNameML(apiModel.getNameML());
		openApiData.setPlugintype(apiModel.getPlugintype());

		openApiData.setPluginOriginTypeMap(apiModel.getPluginOriginTypeMap());


		return openApiData;

	}

	/**
	 * Returns the cached URI template that a concrete URL matches, or null. A database check comes
	 * first, so a URL registered literally as a version-2 urlformat is never treated as a
	 * path-variable match.
	 */
	private static ApiUriModel getPathVariableApiUriModel(String url) {
		// 判断是否为ReSTful路径变量
		if (!QueryServiceHelper.exists("openapi_apilist", QFilterUtil.builder().put("urlformat", "=", url).put(Version.VERSION, "=", Version.TWO.getVer()).build()) ) {
			// Counting slashes narrows candidates to templates with the same number of segments;
			// for example "/v2/a/b/123" has 4 slashes and is only compared with 4-slash templates.
			int wordCount = StringUtils.countMatches(url, '/');
			// The cache is a map, so when several templates match, the one returned depends on map
			// iteration order; findFirst takes whichever comes first.
			Optional<Map.Entry<String, ApiUriModel>> optional = ApiUriModelCacheUtil.getAllApiUriModelCache().entrySet().stream()
					.filter(it -> it.getValue().isPathVariable() && it.getValue().getWordCount() == wordCount && it.getValue().isMatch(url)).findFirst();
			if (optional.isPresent()) {
				return optional.get().getValue();
			}
		}
		return null;
	}

	@Override
	public Set<String> getReqMulValParams(String url) {

		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
		if (apiModel != null) {
			return apiModel.getReqMulValParams();
		}

		return null;
	}

	@Override
	public OpenApiData getOpenApiOldData(Map<String, String> params) {
		OpenApiData apiModel = OpenApiDataUtil.getApiOldModelFromCache(params);
		return apiModel;
	}

	@Override
	public void checkClientIP() {

		String ip = RequestContext.get().getLoginIP();
		if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())) {
			log.info(String.format("clientIP:%s", ip));
		}
		String thirdId = RequestContext.get().getApi3rdAppId();
		// Requests without a third-party app (empty or the text "null") and anonymous ones skip
		// the IP check entirely.
		if (StringUtil.isEmpty(thirdId) || NULL.equalsIgnoreCase(thirdId)) {
			return;
		}

		if ("Anonymous".equalsIgnoreCase(thirdId)) {
			return;
		}

		ApiIpInfoDto apiIpInfoDto = new ApiIpInfoDto();
		apiIpInfoDto.setIp(ip);
		// The third-party id must be numeric here; Long.parseLong throws NumberFormatException
		// otherwise.
		apiIpInfoDto.setThirdId(Long.parseLong(thirdId));
		apiIpInfoDto.setAccountId(RequestContext.get().getAccountId());
		OpenApiServiceManager.getApiGateService().checkIP(apiIpInfoDto);
	}

	/**
	 * 判断接口是否可以使用
	 */
	@Override
	public void checkThirdACL(String accessUrl) {
		this.checkThirdACL(accessUrl, null);
	}

	@Override
	public void checkThirdACL(String accessUrl, Map<String, Object> options) {
		String thirdId = RequestContext.get().getApi3rdAppId();
		ApiAclInfoModel currentApi = ApilAclManager.getApiAclModelFromCache(accessUrl);

		// User id -1 is treated as an anonymous caller here; the tenant-level property decides
		// whether anonymous login is generally permitted.
		if (RequestContext.get().getCurrUserId() == -1) {
			String loginApiSupportAnonymous = SystemPropertyUtils.getProptyByTenant("login_api_support_anonymous", RequestContext.get().getTenantId());
			if (!ApilAclManager.checkApiAnonymousAccess(currentApi, TRUE.equalsIgnoreCase(loginApiSupportAnonymous))) {
				String failMessage = String.format(ResManager.loadKDString("接口禁止匿名访问",
						"OpenApiDataServiceImpl_0", ResSystemType.BASE.getType()), currentApi.getUrl());
				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
			}
		}
		// Fails when the API is unknown. A disabled API is rejected here only when its URL is
		// under the version-2 prefix.
		if (currentApi == null || ((currentApi != null && !ApilAclManager.checkApiEnable(currentApi)) && currentApi.getUrl().startsWith(V2))) {
			String failMessage = ResManager.loadKDString("该接口不存在或者被禁止访问。", "OpenApiDataServiceImpl_8", ResSystemType.BASE.getType());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		// Calls with no third-party app id skip all app-level checks. They are refused only when
		// the API demands third-party authorization and the request is not the mock servlet
		// request passed in options by an SDK caller.
		if (thirdId == null || thirdId.isEmpty() || NULL.equals(thirdId)) {
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_1 return true api3rdAppId:%s", thirdId));
			boolean isSdkInvoker = options != null && "MockHttpServletRequest".equals(options.get("httpRequest"));
			if (currentApi.isOnlyThirdAppAuth()  && !isSdkInvoker) {
				String failMessage = String.format(ResManager.loadKDString("该接口需要第三方应用授权",
						"OpenApiDataServiceImpl_1", ResSystemType.BASE.getType()), currentApi.getUrl());
				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
			}
			return;
		}
		// Two ACL models are used from here on: the calling third-party app's and the runtime app
		// that owns the API.
		ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
		AppAclModel appModel = ApilAclManager.getAppAclInfoModelFromCache(currentApi.getAppId());

		if (!appAclModel.isAppAccess()) {
			String failMessage = String.format(ResManager.loadKDString("该第三方应用-%s已被禁止访问",
					"OpenApiDataServiceImpl_5", ResSystemType.BASE.getType()), appAclModel.getThirdAppCode());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		// The enable/stop date range is enforced only for version-2 URLs; the message shows both
		// dates.
		if (!ApilAclManager.checkAppEnableDateRange(appAclModel) && currentApi.getUrl().startsWith(V2)) {
			String failMessage = String.format(ResManager.loadKDString(
					"当前第三方应用不在启用时间范围内, enableDate: %1$s, stopDate: %2$s",
					"OpenApiDataServiceImpl_3", ResSystemType.BASE.getType()),
					CommonDateUtil.dateConvertString(appAclModel.getLastEnableTime()),
					CommonDateUtil.dateConvertString(appAclModel.getLastStopTime()));
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		if (!ApilAclManager.checkAppAclModel(accessUrl, appModel)) {
			String failMessage = String.format(
					ResManager.loadKDString("该接口运行时应用-%s已被禁止访问", "OpenApiDataServiceImpl_6",
							ResSystemType.BASE.getType()), appModel.getAppName());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
		// This anonymous-access check reads the JVM system property, whereas the earlier one reads
		// the tenant-scoped property; an API open to anonymous access skips the agency-user and
		// per-API checks below.
		String loginApiSupportAnonymous = System.getProperty("login_api_support_anonymous");
		if (ApilAclManager.checkApiAnonymousAccess(currentApi, TRUE.equalsIgnoreCase(loginApiSupportAnonymous))) {
			return;
		}
		// 需要执行.
		// 1. 用户是否是代理用户
		// 2. 用户是否有权限访问
		if (appAclModel.isAgencyUser() && !ApilAclManager.checkAgencyUser(appAclModel, RequestContext.get().getCurrUserId())) {
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, ResManager.loadKDString("该用户不是此第三方应用的代理用户，请检查第三方应用配置。",
					"OpenApiDataServiceImpl_2", ResSystemType.BASE.getType()));
		}

		// Apps granted all APIs stop here, after the agency-user check has already run.
		if (appAclModel.isAllowAllApi()) {
			return;
		}

		// Access is refused only if both the app's own API grant and the extension ACL check fail;
		// either one is enough to pass.
		if (!ApilAclManager.checkApiAct(accessUrl, appAclModel) && !ThirdAclExtManager.checkAcl(thirdId, currentApi.getApiServiceId(), RequestContext.get().getAccountId())) {
			String failMessage = String.format(
					ResManager.loadKDString("该第三方应用-%s没有此接口访问权限",
							"OpenApiDataServiceImpl_7",
							ResSystemType.BASE.getType()), appAclModel.getThirdAppCode());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}
	}

	/**
	 * 记录api操作日志
	 *
	 * @param reqUrl 请求url
	 */
	@Override
	public void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel) {
		String responseFull = "";
		String requestFull = "";
		// 0.不需要记录日志的接口列表.
		if (this.isIgnoreLog(logModel.getApiNumber())) {
			return;
		}
		String bizObject = logModel.getBizObject();
		if (bizObject != null && bizObject.length() > 50) {
			bizObject = bizObject.substring(0, 50);
		}

		// Request, response and error message are cut to 1600 characters for the summary row; a
		// 2500-character response keeps its first 1600.
		int maxLength = 1600;
		String response = logModel.getResponse();
		responseFull = response;
		if (response != null && response.length() > maxLength) {
			response = response.substring(0, maxLength);
		}
		String request = logModel.getRequest();
		// For signature-authenticated calls the raw request is fetched from the distributed cache
		// by trace id and then removed, so a second log write for the same trace would find
		// nothing.
		if(logModel.isSignAuth()){
			request = DistributeCacheUtil.getCacheByKey("SignAuthRequestCache", RequestContext.get().getTraceId(), RequestContext.get().getAccountId());
			DistributeCacheUtil.removeCacheByKey("SignAuthRequestCache", RequestContext.get().getTraceId(), RequestContext.get().getAccountId());
		}
		requestFull = request;
		if (request != null && request.length() > maxLength) {
			request = request.substring(0, maxLength);
		}
		String errMsg = logModel.getErrMsg();
		if (errMsg != null && errMsg.length() > maxLength) {
			errMsg = errMsg.substring(0, maxLength);
		}
		if (reqUrl != null && reqUrl.length() > 200) {
			reqUrl = reqUrl.substring(0, 200);
		}
		// Requests that never resolved to an API are logged under the number "404".
		String apiNumber = StringUtil.isEmpty(logModel.getApiNumber()) ? "404" : logModel.getApiNumber();
		if (apiNumber != null && apiNumber.length() > 50) {
			apiNumber = apiNumber.substring(0, 50);
		}
		// 只处理请求的json数据.
		request = getJsonDataMask(request);
		// 1. 先记录概要日志.
		DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
		apiLog.set("opdesc", reqUrl);
		apiLog.set("request", request);
		apiLog.set("response", response);
		apiLog.set("errmsg", errMsg);
		apiLog.set("opname", apiNumber);
		String apiName = logModel.getApiName();
		if (apiName != null && apiName.length() > 50) {
			apiName = apiName.substring(0, 50);
		}
		apiLog.set("apiname", apiName);
		apiLog.set("status", logModel.isStatus());
		apiLog.set("opdate", new Date());
		RequestContext context = RequestContext.get();

		// The app code is looked up only when a real third-party app id is present; otherwise
		// thirdappname stays unset.
		if (StringUtil.isNotEmpty(context.getApi3rdAppId())) {
			if (context.getApi3rdAppId() != null && !NULL.equalsIgnoreCase(context.getApi3rdAppId())) {
				ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(context.getApi3rdAppId());
				String thirdAppName = appAclModel.getThirdAppCode();
				if (thirdAppName != null && thirdAppName.length() > 50) {
					thirdAppName = thirdAppName.substring(0, 50);
				}
				apiLog.set("thirdappname", thirdAppName);
			}
		}
		String userName = context.getUserName();
		if (userName != null && userName.length() > 50) {
			userName = userName.substring(0, 50);
		}
		apiLog.set("username", userName);
		apiLog.set("userid", context.getCurrUserId());
		String ip = context.getLoginIP();
		if (ip != null && ip.length() > 50) {
			ip = ip.substring(0, 50);
		}
		apiLog.set("ip", ip);

		apiLog.set("cloudname", logModel.getCloudId()); // 存放的是cloudId
		apiLog.set("appname", logModel.getAppId()); // 存放的是appId
		apiLog.set("bizobject", bizObject);
		apiLog.set("timecost", logModel.getTimeCost());
		apiLog.set("operationtimecost", logModel.getModelTimeCost());
		apiLog.set("apiid", logModel.getApiId());
		apiLog.set("traceid", context.getTraceId());
		apiLog.set("httpstatus", logModel.getHttpStatus());
		apiLog.set("asyncreqid", logModel.getAsyncReqId());
		String errCode = logModel.getErrorCode();
		if (errCode != null && errCode.length() > 50) {
			errCode = errCode.substring(0, 50);
		}
		apiLog.set("errorcode", errCode);

		// Stores the bill flag on the log model as well as on the row, so later consumers of
		// logModel see the same value.
		boolean isBill = getBillCount();
		logModel.setBill(isBill);
		apiLog.set("isbill", isBill ? "1" : "0");

		// The generated id is shared by the summary and the detail row and links the two.
		long id = ID.genLongId();
		apiLog.set("id", id);

		// Digests use the untruncated request and response, so templates can read fields past the
		// 1600-character cut.
		handleDigestLog(logModel.getInDigestTemplate(), requestFull, apiLog, "indigest");

		handleDigestLog(logModel.getOutDigestTemplate(), responseFull, apiLog, "outdigest");

		// The summary row is inserted before the log level is read, so it is written at every
		// level.
		LogORM.create().insert(Collections.singletonList(apiLog));
		// 2. 如果是full级别的日志， 记录详细日志
		String apiLogLevel = getSysParameter("api_log_level", "summary");
		if ("full".equalsIgnoreCase(apiLogLevel)) {
			DynamicObject apiFullLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
			apiFullLog.set("id", id);
			// The detail request is the untruncated one (masked), while the detail response is
			// capped at 10000 characters.
			apiFullLog.set("reqpara_tag", getJsonDataMask(requestFull));
			if (responseFull != null && responseFull.length() > 10000) {
				responseFull = responseFull.substring(0, 10000);
			}
			apiFullLog.set("resppara_tag", responseFull);
			apiFullLog.set("opdate", new Date());
			LogORM.create().insert(Collections.singletonList(apiFullLog));
		}
	}

	/**
	 * 处理日志摘要中的入参/出参
	 */
	private void handleDigestLog(String digestTemplate, String reqOrRespJson, DynamicObject apiLog, String entityKey) {
		if (!StringUtil.isNotEmpty(digestTemplate) || !StringUtil.isNotEmpty(reqOrRespJson)) {
			return;
		}
		try {
			// Drops everything up to the first newline; with no newline, indexOf gives -1, so +1
			// yields 0 and the whole text is kept.
			String substring = reqOrRespJson.substring(reqOrRespJson.indexOf("\n") + 1).trim();
			Map<String, Object> paramsMap = new HashMap<>(8);
			// Text wrapped in braces is parsed as a JSON object; anything else is read as a
			// k=v&k=v query string.
			if (substring.startsWith("{") && substring.endsWith("}")) {
				paramsMap = JSON.parseObject(substring);
			} else {
				paramsMap = getParamsAsMap(substring);
			}

			// Round-trips the map through JSON text so the template sees it in the form produced
			// by Json.toObject under the variable "$data".
			String msgData = JacksonUtil.writeValueAsString(paramsMap);
			Map<String, Object> ctx = new HashMap<>(1);
			ctx.put("$data", Json.toObject(msgData));
			String translate = null;
			try {
				// 语法解析
				translate = Format.parse(digestTemplate, ctx).translate(ctx);
			} catch (Exception e) {
				log.info("脚本模板语法错误：" + e.getMessage());
			}
			apiLog.set(entityKey, translate != null && translate.length() > 400 ? translate.substring(0, 400): translate);
		} catch (Exception e1) {
			log.info("出入参格式错误：" + e1.getMessage(), entityKey + "-" + reqOrRespJson);
		}
	}

	/**
	 *
	 * @param paramsStr k=v&k=v
	 */
	private static Map<String, Object> getParamsAsMap(String paramsStr) {
		if (StringUtil.isEmpty(paramsStr)) {
			return Collections.emptyMap();
		}
		String[] split = paramsStr.split("&");
		Map<String, Object> result = new HashMap<>(split.length);
		for (String s: split) {
			// Limit 2 keeps any further '=' in the value, so "x=a=b" maps x to "a=b".
			String[] strings = s.split("=", 2);
			if (strings.length == 1) {
				if (!StringUtil.isEmpty(strings[0]))
					result.put(strings[0], null);
			}else if (!StringUtil.isEmpty(strings[0]) || !StringUtil.isEmpty(strings[1])){
				result.put(strings[0], strings[1]);
			}
		}
		return result;
	}

	/**
	 * 统计接口的调用次数.
	 *
	 * @param apiId 接口id
	 */
	@Override
	public void writeApiStatData(long apiId, OpenApiStatModel statModel) {
		if (apiId == 0L || this.isIgnoreLog(statModel.getApiNumber())) {
			return;
		}
		int billCnt = getBillCount() ? 1 : 0;
		String thirdId = RequestContext.get().getApi3rdAppId();
		long nThirdId = 0L;
		try {
			// An app id that DataUtil.l cannot convert leaves nThirdId at 0, so the call is still
			// counted, just without an app.
			nThirdId = DataUtil.l(thirdId);
		} catch (Exception e) {
		}

		ApiStatService.getInstance().collect(apiId, nThirdId, statModel.isStatus(), statModel.getTimeCost(), billCnt);
	}

	/**
	 * Despite its name this returns a flag, not a count: whether billing is enabled for the
	 * current third-party app.
	 */
	private boolean getBillCount() {
		return OpenApiDataServiceFactory.getOpenApiBillService().getBillEnabledByApi3rdAppId();
	}

	@Override
	public String getSysParameter(String key, String defaultValue) {
		return getSysParameter(key, null, defaultValue);
	}

	@Override
	public String getSysExtPara(String key, String defaultValue) {
		String extParaStr = this.getSysParameter("extpara", null, "");
		// indexOf is only a quick substring pre-check; an exact key comparison still decides the
		// match below.
		if (!StringUtil.isEmpty(extParaStr) && extParaStr.indexOf(key) != -1) {
			String[] orders = extParaStr.trim().split(";");
			for (int i = 0; i < orders.length; i++) {
				String[] keyAndValue = orders[i].split("=");
				if (keyAndValue.length != 2) {
					continue;
				}
				if (keyAndValue[0].equals(key)) {
					return keyAndValue[1];
				}
			}
			return defaultValue;
		}
		return defaultValue;
	}

	@Override
	public String getSysParameter(String key, String mcKey, String defaultValue) {
		if (StringUtil.isEmpty(key)) {
			return defaultValue;
		}
		if (!isKeyValid(key)) {
			return defaultValue;
		}
		if (StringUtil.isEmpty(mcKey)) {
			mcKey = key;
		}
		String isSystemParamEnableStr = getSystemParam("api_sysconfig_dev");
		if (TRUE.equals(isSystemParamEnableStr)) {
			String value = getSystemParam(key);
			if (StringUtil.isEmpty(value)) {
				return System.getProperty(mcKey, defaultValue);
			}
			return value;
		}
		return System.getProperty(mcKey, defaultValue);
	}


	/**
	 * 开发时使用的读取系统参数。
	 */
	private String getSystemParam(String key) {

		if (RequestContext.get() == null) {
			return null;
		}
		AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(),
				ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);

		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		if (paramMap != null) {
			Object result = paramMap.getOrDefault(key, null);
			if (result != null) {
				return result.toString();
			}
		}
		return null;

	}

	/**
	 * Whitelist for getSysParameter; a new setting must be added here or lookups for it always
	 * return the default.
	 */
	private boolean isKeyValid(String key) {
		if (StringUtil.isEmpty(key)) {
			return false;
		}
		boolean res = false;
		switch (key) {
			case "api_openlog_showstack":
			case "api_query_maxpagesize":
			case "api_log_level":
			case "api_stat":
			case "api_sysconfig_dev":
			case "kapiloglevel":
			case "fulllog_days":
			case "api1_newcontrol":
			case "is_view_sysapi":
			case "isallowservletapi":
			case "extpara":
			case "api_log_days":
			case "authplugin":
			case "costdata_threshold":
			case "custom_export_apidts":
			case "quick_query":
			case "api1_checkjsonheader":
				res = true;
				break;
			default:
				res = false;
				break;

		}
		return res;
	}

	/**
	 * 忽略不需要记录日志的接口
	 */
	private boolean isIgnoreLog(String apiNumber) {

		if (apiNumber == null) {
			return false;
		}

		return "getRobertHome".equalsIgnoreCase(apiNumber.trim());

	}

	/**
	 * Masks a token value in JSON text by replacing it with "***"; for example
	 * {"accessToken":"abc"} becomes {"accessToken":"***"}. Key variants are tried in order and
	 * only the first present one is masked. Empty or null input returns "", not null.
	 */
	public static String getJsonDataMask(String json) {
		String mask = "***";
		String result = json;
		if (StringUtil.isEmpty(json)) {
			return "";
		}
		if (json.indexOf("accesstoken") >= 0) {
			// The lookbehind matches only the compact form "key":"value"; a space after the colon
			// leaves the value unmasked.
			result = result.replaceAll("(?<=\"accesstoken\":\")[^\",]*", mask);
		} else if (json.indexOf("accessToken") >= 0) {
			result = result.replaceAll("(?<=\"accessToken\":\")[^\",]*", mask);
		} else if (json.indexOf("access_token") >= 0) {
			result = result.replaceAll("(?<=\"access_token\":\")[^\",]*", mask);
		} else if (json.indexOf("jwt") >= 0) {
			result = result.replaceAll("(?<=\"jwt\":\")[^\",]*", mask);
		}
		return result;
	}

	@Override
	public Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString, Map<String, String> reqHeaders) {
		return OpenApiScriptUtil.parseInScript(apiUrl, reqData, queryString, reqHeaders);
	}

	@Override
	public Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
								 Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders) {
		return OpenApiScriptUtil.parseOutScript(apiUrl, reqData, queryString,
				reqHeaders, respData, respHeaders);
	}



	@Override
	public boolean checkIdempotency(String apiUrl, String idempotencyKey) {
		String key = apiUrl + "_" + idempotencyKey;
		log.info("-{}--checkIdempotency>" + key, RequestContext.get().getTraceId());
		// An unlocked read comes first; the distributed lock is taken only on a cache miss, so
		// duplicates arriving within the window are answered without locking.
		Object value = DistributeCacheUtil.getCacheByKey("API_Idempotency-Key", key);
		if (value == null) {
			try(DLock lock = DLock.create(key)){
				lock.lock();
				// Re-reading under the lock means that of two concurrent first requests, only one
				// stores a timestamp and gets false; the other sees it and gets true.
				value = DistributeCacheUtil.getCacheByKey("API_Idempotency-Key", key);
				if (value != null) {
					long v = Long.parseLong(value.toString());
					// Example: stored at t=1000, checked at t=20000 gives 19000 < 30000, a
					// duplicate; at t=31000 the gap is 30000, so the timestamp is refreshed and
					// false is returned.
					if (System.currentTimeMillis() - v >= REP_TIMEOUT) {
						DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()),
								REP_TIMEOUT,TimeUnit.MILLISECONDS);
						return false;
					} else {
						return true;
					}
				}else {
					DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()),
						REP_TIMEOUT,TimeUnit.MILLISECONDS);
					return false;
				}
			}
		}else {
			long v = Long.parseLong(value.toString());
			if (System.currentTimeMillis() - v >= REP_TIMEOUT) {
				DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()), REP_TIMEOUT,TimeUnit.MILLISECONDS);
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public boolean checkIdempotency(String apiUrl,InputStream body, String queryString) {
		try {
			String inputPara = OpenApiContext.getInputParameter();
			// 请求body为Stream，无法复用，则从上下文中获取
			String bodySha256Hex;
			// The body stream may already have been consumed, so the input parameter saved in the
			// context is hashed when present; a null body and a null query string each hash as "".
			if(StringUtil.isEmpty(inputPara))
				bodySha256Hex = body==null?"": DigestUtils.sha256Hex(body);
			else
                bodySha256Hex = DigestUtils.sha256Hex(inputPara);
			String queryStringSha256Hex = queryString==null?"":DigestUtils.sha256Hex(queryString);
			String key = apiUrl + "_" + bodySha256Hex+"_"+queryStringSha256Hex;
			// Stored under its own cache region, so these keys never clash with the explicit
			// idempotency-key ones.
			Object value = DistributeCacheUtil.getCacheByKey("API_HASH_Idempotency-Key", key);
			if(value==null) {
				try(DLock lock = DLock.create(key)){
					lock.lock();
					value = DistributeCacheUtil.getCacheByKey("API_HASH_Idempotency-Key", key);
					if (value != null) {
						long v = Long.parseLong(value.toString());
						if (System.currentTimeMillis() - v >= REP_TIMEOUT) {
							DistributeCacheUtil.setCacheByKey("API_HASH_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()),
									REP_TIMEOUT,TimeUnit.MILLISECONDS);
							return false;
						}else {
							return true;
						}
					} else {
						DistributeCacheUtil.setCacheByKey("API_HASH_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()),
								REP_TIMEOUT,TimeUnit.MILLISECONDS);
						return false;
					}
				}
			}else {
				long v = Long.parseLong(value.toString());
				if (System.currentTimeMillis() - v >= REP_TIMEOUT) {
					DistributeCacheUtil.setCacheByKey("API_HASH_Idempotency-Key", key, String.valueOf(System.currentTimeMillis()), REP_TIMEOUT,TimeUnit.MILLISECONDS);
					return false;
				}else {
					return true;
				}
			}
        }catch (Throwable throwable){
        	log.error(this.getClass().getSimpleName()+".checkIdempotency", throwable);
            return false;
        }
	}

	@Override
	public String findObjectFieldName(Long apiId, String fieldName) {

		if (apiId == null) {
			return fieldName;
		}
		if (org.apache.commons.lang.StringUtils.isEmpty(fieldName)) {
			return "";
		}
		String fieldObjectName = (String) LocalCacheUtil.getCacheByKey("ApiObjectFieldName_" + apiId, fieldName);
		if (StringUtil.isNotEmpty(fieldObjectName)) {
			return fieldObjectName;
		}
		final String sql = " select fobjpropname from t_open_apibodyentry t where fid = ? and fparamname = ? ";
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":Fid", java.sql.Types.BIGINT, apiId);
		params[1] = new SqlParameter(":Fparamname", java.sql.Types.VARCHAR, fieldName);

		// If several rows match, the last one read wins, and a null column value ends up as the
		// fallback to fieldName.
		fieldObjectName = DB.query(DBRoute.basedata, sql, params, rs -> {
			String objPropName = "";
			while (rs.next()) {
				objPropName = rs.getString("fobjpropname");
			}
			return objPropName;
		});
		if (StringUtil.isEmpty(fieldObjectName)) {
			fieldObjectName = fieldName;
		}
		// The fallback is cached too, so unmapped names do not hit the database again while the
		// entry lives.
		LocalCacheUtil.setCacheByKey("ApiObjectFieldName_" + apiId, fieldName, fieldObjectName, 180);
		return fieldObjectName;
	}

	@Override
	public String findCommonConfigValueBy(int type, String key, String accountId) {

		if (type <= 0) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "The type should be bigger than 0.");
		}
		if (StringUtil.isEmpty(key)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "The key cannot be null.");
		}

		return CommonConfigUtil.getValueWithLocalCache(type, key, accountId);

	}

}
