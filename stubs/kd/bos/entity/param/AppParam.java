// Stand-in for the host platform: names the parameters of an application; read through SystemParamServiceHelper.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;

    /** View type, organisation and account book select among parameter sets; this environment keeps one per app. */
    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
