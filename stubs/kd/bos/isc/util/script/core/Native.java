// Stand-in for the host platform: a function scripts call by name; LifeScriptEngine hands calls on to call(ctx, args).
package kd.bos.isc.util.script.core;

import javax.script.ScriptContext;

public interface Native extends Identifier {

    Object call(ScriptContext ctx, Object[] args) throws Exception;
}
