// Stand-in for the host platform: the subsystem a resource text belongs to; passed on to ResManager.
package kd.bos.dataentity.resource;

public class SubSystemType {

    public static final SubSystemType BASE = new SubSystemType("bos-base");

    private final String module;

    private SubSystemType(String module) {
        this.module = module;
    }

    @Override
    public String toString() {
        return module;
    }
}
