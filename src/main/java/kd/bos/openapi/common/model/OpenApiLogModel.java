/*
 * Mutable bean that collects what is logged about one API call and is handed, together with the
 * request URL, to OpenApiDataService.writeApiOperationLog. Callers fill it through the setters,
 * which store values as given with no checks, trimming or length limits. The primitive fields
 * start at 0 or false, so a model that is never fully filled still carries those defaults.
 */
package kd.bos.openapi.common.model;

/**
 * 一次接口调用的日志数据
 */
public class OpenApiLogModel {

    private String apiNumber;

    private String apiName;

    private String bizObject;

    /**
     * Request text stored verbatim; whether it is set here or taken from a cache when signAuth is
     * true is left to the caller.
     */
    private String request;

    private String response;

    private String errMsg;

    /**
     * Kept separately from errMsg so a code can be recorded without a message, or the reverse.
     */
    private String errorCode;

    /**
     * 是否签名认证（请求体从缓存取）
     */
    private boolean signAuth;

    /**
     * Primitive, so it stays false until setStatus(true) is called; a model that is never marked
     * reads as false.
     */
    private boolean status;

    private String cloudId;

    private String appId;

    /**
     * Plain long; no unit is fixed here, so the setter keeps whatever the caller measured.
     */
    private long timeCost;

    /**
     * Kept next to timeCost as a separate figure; neither value is derived from the other here.
     */
    private long modelTimeCost;

    /**
     * 0 until set, the same value as an explicit id of 0.
     */
    private long apiId;

    /**
     * 0 until set, which is not a valid HTTP status, so an unset value can be told apart.
     */
    private int httpStatus;

    /**
     * 0 when the call was not given an async request id; nothing here tells that apart from a real
     * id of 0.
     */
    private long asyncReqId;

    /**
     * Stored as given; nothing in this class applies the template to request or response.
     */
    private String inDigestTemplate;

    private String outDigestTemplate;

    /**
     * 是否计费
     */
    private boolean bill;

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

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSignAuth() {
        return signAuth;
    }

    public void setSignAuth(boolean signAuth) {
        this.signAuth = signAuth;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public long getApiId() {
        return apiId;
    }

    public void setApiId(long apiId) {
        this.apiId = apiId;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public long getAsyncReqId() {
        return asyncReqId;
    }

    public void setAsyncReqId(long asyncReqId) {
        this.asyncReqId = asyncReqId;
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

    public boolean isBill() {
        return bill;
    }

    public void setBill(boolean bill) {
        this.bill = bill;
    }
}
