/*
 * Collects the description of one custom API: its URL, HTTP method, request and response parameter
 * lists, headers, error codes, and names of the backing class and method. setUrl builds the URL
 * piece by piece and getUrl normalizes it on read. getNumber is always derived from the normalized
 * URL, so any value given to setNumber is replaced on the next getNumber call. Headers and error
 * codes start as empty lists and grow only through the add methods.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;
import kd.bos.openapi.common.util.StringUtil;

public class CustomApiInfo implements Serializable {
    private String number;
    // 名称 多语种信息
    private String name;
    private ILocaleString nameML;
    /**
     * Starts empty rather than null because getUrl calls startsWith and endsWith on it directly.
     */
    private String url = "";
    private String apiId;
    private String inputParamsName;
    private String outputParamsName;
    private String namespace;
    private String methodName;
    private String apidefType;

    private HttpMethod httpMethod;
    /**
     * request and response stay null until set, unlike headers and errorCodes, which start empty.
     */
    private List<CustomApiParam> request;
    private List<CustomApiParam> response;

    // 自定义api头信息
    private List<CustomApiHeader> headers = new ArrayList<>();
    // 自定义Api异常码
    private List<CustomApiErrorCode> errorCodes = new ArrayList<>();

    public String getNumber() {
        // Recomputed on every call, so the number always mirrors the URL. For example, a stored
        // "/order//save/" yields "order/save".
        this.number = getUrl();
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }
    public ILocaleString getNameML() {
        return nameML;
    }

    public void setName(String name) {
        // 名称 多语种信息
        this.nameML = AnnotationMulLangUtil.getLocaleString(name);
        this.name = nameML.getLocaleValue();
    }

    public String getUrl() {
        // First collapses every doubled slash. Then one leading slash is removed and the result is
        // written back to the field, while the trailing slash is stripped only from the returned
        // value. Trace: "/a//b/" becomes "/a/b/", the field stores "a/b/", and the method returns
        // "a/b".
        if(StringUtil.isNotEmpty(this.url)) {
            this.url = handleUrl(this.url);
        }
        this.url = this.url.startsWith("/") ? this.url.substring(1) : this.url;
        return this.url.endsWith("/") ? this.url.substring(0, this.url.length()-1) : this.url;
    }

    public void setUrl(String url) {
        // Null or empty segments are ignored and leave the URL unchanged.
        if(StringUtil.isEmpty(url)) {
            return;
        }
        // The first segment becomes the URL; later segments are joined with a slash. For example,
        // setUrl("api") then setUrl("/save") gives "api//save", which the replace turns into
        // "api/save". A single replace pass can leave doubled slashes, such as "a///b" becoming
        // "a//b"; getUrl's handleUrl removes those.
        if(StringUtil.isEmpty(this.url)) {
            this.url = url.trim().replace("//", "/");
        } else {
            this.url = (this.url + '/' + url.trim()).replace("//", "/");
        }
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public List<CustomApiParam> getRequest() {
        return request;
    }

    public void setRequest(List<CustomApiParam> request) {
        this.request = request;
    }

    public List<CustomApiParam> getResponse() {
        return response;
    }

    public void setResponse(List<CustomApiParam> response) {
        this.response = response;
    }

    /**
     * Repeats the replacement until no "//" remains, because one pass only halves runs of slashes.
     * Trace: "a////b" becomes "a//b", then "a/b".
     */
    private String handleUrl(String url) {
        if (url.contains("//")) {
            url = url.replace("//", "/");
            url = handleUrl(url);
        }

        return url;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getInputParamsName() {
        return inputParamsName;
    }

    public void setInputParamsName(String inputParamsName) {
        this.inputParamsName = inputParamsName;
    }

    public String getOutputParamsName() {
        return outputParamsName;
    }

    public void setOutputParamsName(String outputParamsName) {
        this.outputParamsName = outputParamsName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getApidefType() {
        return apidefType;
    }

    public void setApidefType(String apidefType) {
        this.apidefType = apidefType;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this info.
     */
    public List<CustomApiHeader> getHeaders() {
        return headers;
    }

    public void addHeader(CustomApiHeader header) {
        this.headers.add(header);
    }

    public List<CustomApiErrorCode> getErrorCodes() {
        return errorCodes;
    }

    public void addErrorCodes(CustomApiErrorCode errorCode) {
        this.errorCodes.add(errorCode);
    }
}
