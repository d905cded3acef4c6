// Stand-in for the host platform: the script engine; hands on to one Nashorn engine (JavaScript), registered names become globals.
package kd.bos.isc.util.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.core.Native;
import kd.bos.isc.util.script.parser.Program;

public class LifeScriptEngine {

    private final NashornScriptEngine nashorn =
            (NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine();

    private final Map<String, Object> globals = new ConcurrentHashMap<>();

    /** A Native becomes the script function name(...); any other Identifier is the object itself. */
    public void register(Identifier obj) {
        globals.put(obj.name(), obj);
    }

    /** Defines a constant global. */
    public void register(String name, Object obj) {
        globals.put(name, obj);
    }

    public Program compile(String text) {
        return compile(text, null);
    }

    /** The context holds variables known when compiling; they are defaults of every run. */
    public Program compile(String text, Map<String, Object> context) {
        String script = text == null ? "" : text;
        try {
            CompiledScript compiled = script.trim().isEmpty() ? null : nashorn.compile(script);
            return new Program(this, script, compiled, context);
        } catch (ScriptException e) {
            throw new IllegalArgumentException("Script syntax error: " + e.getMessage(), e);
        }
    }

    /** A fresh Nashorn global with the registered names; natives are bound to ctx. */
    public Bindings newGlobals(ScriptContext ctx) {
        Bindings g = nashorn.createBindings();
        for (Map.Entry<String, Object> e : globals.entrySet()) {
            Object v = e.getValue();
            g.put(e.getKey(), v instanceof Native ? new NativeFunction((Native) v, ctx) : v);
        }
        return g;
    }

    /** Script values to Java: arrays to List, objects to Map, undefined to null. */
    public static Object toJava(Object v) {
        if (v instanceof ScriptObjectMirror) {
            ScriptObjectMirror m = (ScriptObjectMirror) v;
            if (m.isFunction()) {
                return m;
            }
            if (m.isArray()) {
                List<Object> list = new ArrayList<>();
                for (Object o : m.values()) {
                    list.add(toJava(o));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            m.forEach((k, o) -> map.put(k, toJava(o)));
            return map;
        }
        if (ScriptObjectMirror.isUndefined(v)) {
            return null;
        }
        return v instanceof CharSequence ? v.toString() : v;
    }

    private static class NativeFunction extends AbstractJSObject {

        private final Native fn;

        private final ScriptContext ctx;

        NativeFunction(Native fn, ScriptContext ctx) {
            this.fn = fn;
            this.ctx = ctx;
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args) {
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            try {
                return fn.call(ctx, javaArgs);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(fn.name() + ": " + e.getMessage(), e);
            }
        }
    }
}
