/*
 * Serializable access-control state for a third-party app: version, access and allow-all flags,
 * the access URL and user, enable and stop times, the app code, the current API entry, a map of
 * permitted API entries, agency-user data, country and a preset flag. Apart from add, every method
 * reads or writes one field directly.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ThirdAppAclModel implements Serializable {
    private int version;
    private boolean appAccess;
    private boolean allowAllApi;
    private String accessUrl;
    private String userId;
    private Date lastEnableTime;
    private Date lastStopTime;
    private String thirdAppCode;
    /**
     * Set only through setCurrentApi; add leaves this field alone, so it can hold an entry that is
     * not in allowApiMap.
     */
    private ApiAclInfoModel currentApi;
    /**
     * Keyed by ApiAclInfoModel.getApiServiceId(). It stays null until add or setAllowApiMap is
     * called.
     */
    private Map<String,ApiAclInfoModel> allowApiMap;
    private boolean isAgencyUser;
    private Map<Long,Integer> agencyUserMap;
    private String country;
    private boolean isPreset;

    /**
     * A null argument is ignored. The map is created on first use, and a second entry with the
     * same service id replaces the earlier one, because HashMap.put overwrites the value for an
     * existing key.
     */
    public void add(ApiAclInfoModel apiAclInfo){
        if(apiAclInfo == null){
            return;
        }

        if(this.allowApiMap == null){
            this.allowApiMap =  new HashMap<>();
        }

        allowApiMap.put(apiAclInfo.getApiServiceId(),apiAclInfo);
    }

    public String getAccessUrl() {
        return accessUrl;
    }


    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAppAccess() {
        return appAccess;
    }

    public void setAppAccess(boolean appAccess) {
        this.appAccess = appAccess;
    }

    public boolean isAllowAllApi() {
        return allowAllApi;
    }

    public void setAllowAllApi(boolean allowAllApi) {
        this.allowAllApi = allowAllApi;
    }

    /**
     * Returns the live map, or null if nothing has been added or set. Changes made through it
     * alter this model.
     */
    public Map<String,ApiAclInfoModel> getAllowApiMap() {
        return allowApiMap;
    }

    public void setAllowApiMap(Map<String,ApiAclInfoModel> allowApiMap) {
        this.allowApiMap = allowApiMap;
    }

    public ApiAclInfoModel getCurrentApi() {
        return currentApi;
    }

    public void setCurrentApi(ApiAclInfoModel currentApi) {
        this.currentApi = currentApi;
    }

    public String getThirdAppCode() {
        return thirdAppCode;
    }

    public void setThirdAppCode(String thirdAppCode) {
        this.thirdAppCode = thirdAppCode;
    }

    public Date getLastEnableTime() {
        return lastEnableTime;
    }

    public void setLastEnableTime(Date lastEnableTime) {
        this.lastEnableTime = lastEnableTime;
    }

    public Date getLastStopTime() {
        return lastStopTime;
    }

    public void setLastStopTime(Date lastStopTime) {
        this.lastStopTime = lastStopTime;
    }

    public boolean isAgencyUser() {
        return isAgencyUser;
    }

    /**
     * Field isAgencyUser is exposed as the bean property agencyUser, through isAgencyUser() and
     * setAgencyUser.
     */
    public void setAgencyUser(boolean agencyUser) {
        isAgencyUser = agencyUser;
    }

    public Map<Long, Integer> getAgencyUserMap() {
        return agencyUserMap;
    }

    public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
        this.agencyUserMap = agencyUserMap;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isPreset() {
        return isPreset;
    }

    /**
     * Same naming pattern as the agency flag: field isPreset, property preset.
     */
    public void setPreset(boolean preset) {
        isPreset = preset;
    }
}
