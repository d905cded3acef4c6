// Stand-in for the host platform: identifies this server instance; hands on to the host name and process id.
package kd.bos.instance;

public class Instance {
    private static final String ID = kd.bos.util.NetAddressUtils.getLocalIpAddress() + "-" + ProcessHandle.current().pid();

    private Instance() {
    }

    public static String getInstanceId() {
        return ID;
    }
}
