/*
 * Decides whether a third-party app may call an API by reading the saved app directly: the app
 * must exist and be enabled, and then either allowallapi is on or the API id appears in
 * allowapientry.
 */
package kd.bos.openapi.base.acl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 第三方应用接口权限的补充检查：直接按当前保存的数据（不经缓存）检查应用的可访问接口（openapi_3rdapps.allowapientry），
 * 缓存的访问规则生成后才授权的接口也能立即访问
 */
public class ThirdAclExtManager {

    public static boolean checkAcl(String thirdId, String apiServiceId, String accountId) {
        // An empty API id never matches and is refused before the app is loaded.
        if (StringUtil.isEmpty(apiServiceId)) {
            return false;
        }
        DynamicObject app = ThirdAppSecurityUtil.loadThirdApp(ApilAclManager.parseId(thirdId));
        if (app == null || !ThirdAppSecurityUtil.isOn(app.get("enable"))) {
            return false;
        }
        if (ThirdAppSecurityUtil.isOn(app.get("allowallapi"))) {
            return true;
        }
        for (DynamicObject row : app.getDynamicObjectCollection("allowapientry")) {
            // The row's apiid is turned into a long and then into decimal text, so the comparison
            // is by exact string, for example "123" matches "123" but not "0123".
            if (apiServiceId.equals(String.valueOf(ThirdAppSecurityUtil.longOf(row.get("apiid"))))) {
                return true;
            }
        }
        return false;
    }
}
