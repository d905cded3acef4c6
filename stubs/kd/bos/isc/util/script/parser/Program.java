// Stand-in for the host platform: a compiled script; runs on Nashorn with the context's variables as globals (a Reference as the run variable it names).
package kd.bos.isc.util.script.parser;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.core.Reference;

public class Program {

    private final LifeScriptEngine engine;

    private final String text;

    private final CompiledScript compiled;

    private final Map<String, Object> context;

    /** Milliseconds a run may take; 0 = no limit. */
    private int timeout;

    public Program(LifeScriptEngine engine, String text, CompiledScript compiled, Map<String, Object> context) {
        this.engine = engine;
        this.text = text;
        this.compiled = compiled;
        this.context = context;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Runs the script; returns the value of its last expression. */
    public Object eval(ScriptContext ctx) {
        if (compiled == null) {
            return null;
        }
        if (timeout <= 0) {
            return run(ctx);
        }
        FutureTask<Object> task = new FutureTask<>(() -> run(ctx));
        Thread worker = new Thread(task, "script-run");
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new IllegalStateException("Script timed out after " + timeout + " ms");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private Object run(ScriptContext ctx) {
        Bindings globals = engine.newGlobals(ctx);
        Bindings vars = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
        if (context != null) {
            // a Reference takes the value of the run variable it names
            context.forEach((name, value) -> globals.put(name, value instanceof Reference
                    ? (vars == null ? null : vars.get(value.toString())) : value));
        }
        if (vars != null) {
            globals.putAll(vars);
        }
        SimpleScriptContext runCtx = new SimpleScriptContext();
        runCtx.setBindings(globals, ScriptContext.ENGINE_SCOPE);
        try {
            return LifeScriptEngine.toJava(compiled.eval(runCtx));
        } catch (ScriptException e) {
            throw new IllegalStateException("Script error: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return text.trim().isEmpty() ? "(EOF)" : text;
    }
}
