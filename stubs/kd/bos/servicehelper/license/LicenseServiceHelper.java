// Stand-in for the host platform: the licence server; this environment holds no licence, so it always refuses.
package kd.bos.servicehelper.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Licences bought for the group: none here. */
    public static int getTotalNumber(long groupId) {
        return 0;
    }

    /** "beginDate"/"expireDate" of the group's licences: none here, so no dates. */
    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return new HashMap<>(2);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String bizAppId, String bizObjId, Long userId) {
        return new LicenseCheckResult(false, ResManager.loadKDString(
                "没有应用 %1$s 业务对象 %2$s 的许可。", "LicenseServiceHelper_0", "bos-license", bizAppId, bizObjId));
    }
}
