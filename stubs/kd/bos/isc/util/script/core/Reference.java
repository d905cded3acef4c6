// Stand-in for the host platform: a named placeholder variable of a script context; only carries its name.
package kd.bos.isc.util.script.core;

public class Reference {

    private final String name;

    private Reference(String name) {
        this.name = name;
    }

    public static Object create(String name) {
        return new Reference(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
