// Stand-in for the host platform: the context of a script run; its engine-scope bindings become script globals in Nashorn.
package kd.bos.isc.util.script;

import java.util.HashMap;
import java.util.Map;

import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

public class LifeScriptContext extends SimpleScriptContext {

    public LifeScriptContext(Map<String, Object> params) {
        setBindings(new SimpleBindings(params == null ? new HashMap<>() : params), ENGINE_SCOPE);
    }

    public LifeScriptContext(ScriptBinding binding) {
        setBindings(binding == null ? new ScriptBinding() : binding, ENGINE_SCOPE);
    }
}
