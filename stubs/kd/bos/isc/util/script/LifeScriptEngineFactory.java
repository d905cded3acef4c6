// Stand-in for the host platform: makes script engines; each hands on to its own Nashorn engine.
package kd.bos.isc.util.script;

public class LifeScriptEngineFactory {

    public LifeScriptEngine getScriptEngine() {
        return new LifeScriptEngine();
    }
}
