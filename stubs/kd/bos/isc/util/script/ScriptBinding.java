// Stand-in for the host platform: variables of a script run; plain javax.script bindings read by Nashorn.
package kd.bos.isc.util.script;

import javax.script.SimpleBindings;

public class ScriptBinding extends SimpleBindings {

    /** A new, empty set of script variables. */
    public static ScriptBinding getBindings() {
        return new ScriptBinding();
    }
}
