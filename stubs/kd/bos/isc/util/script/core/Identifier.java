// Stand-in for the host platform: a name a script can use; LifeScriptEngine makes it a script global.
package kd.bos.isc.util.script.core;

public interface Identifier {

    String name();
}
