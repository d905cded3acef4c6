// Stand-in for the host platform: organisations that own parameters; this environment has one root organisation.
package kd.bos.param;

public class ParameterOrgUtils {
    /** The id of the root organisation of this environment. */
    private static final long ROOT_ORG_ID = 100000L;

    private ParameterOrgUtils() {
    }

    public static long getParamRootOrgId() {
        return ROOT_ORG_ID;
    }
}
