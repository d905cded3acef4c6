/*
 * Builds and caches, per account and third-party app, the IP allow and block list read from the
 * app's nolimitip flag and its ipentry rows.
 */
package kd.bos.openapi.base.acl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;

/**
 * 第三方应用的IP名单（openapi_3rdapps 的 nolimitip 与分录 ipentry），按数据中心缓存
 */
public class IplimitManager {

    private static final String CACHE_IP_INFO = "IpinfoModel";

    private static final String IPV6 = "1";

    private static final String BLACK_LIST = "1";

    /**
     * 取第三方应用的IP名单；应用不存在时名单为空（不限制标识为否，即不允许任何IP）
     */
    public static IpinfoModel getIpInfoModelFromCacheByAccountId(String thirdId, String accountId) {
        // The key joins account and app, for example "1001_42", so the same app id in two data
        // centers gets separate entries.
        String key = accountId + "_" + thirdId;
        IpinfoModel model = (IpinfoModel) LocalCacheUtil.getCacheByKey(CACHE_IP_INFO, key);
        if (model != null) {
            return model;
        }
        model = new IpinfoModel();
        DynamicObject app = ThirdAppSecurityUtil.loadThirdApp(ApilAclManager.parseId(thirdId));
        // A missing app yields a fresh, empty model that is not cached, so every call for it
        // reloads the app.
        if (app == null) {
            return model;
        }
        model.setNoLimitAccess(ThirdAppSecurityUtil.isOn(app.get("nolimitip")));
        for (DynamicObject row : app.getDynamicObjectCollection("ipentry")) {
            String fromIp = row.getString("fromip");
            String toIp = row.getString("toip");
            String listType = row.getString("listtype");
            // IPv6 rows keep their list type and go to addIPv6. IPv4 rows with list type "1" go to
            // the black list; every other value, null included, goes to the white list.
            if (IPV6.equals(row.getString("iptype"))) {
                model.addIPv6(listType, fromIp, toIp);
            } else if (BLACK_LIST.equals(listType)) {
                model.addBlack(fromIp, toIp);
            } else {
                model.add(fromIp, toIp);
            }
        }
        // The model is cached only after all rows are added, with the timeout shared with
        // ApilAclManager.
        LocalCacheUtil.setCacheByKey(CACHE_IP_INFO, key, model, ApilAclManager.CACHE_TIMEOUT);
        return model;
    }
}
