// Stand-in for the host platform: script function Base64Decode(base64); JDK Base64, result read as UTF-8.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class Base64Decode implements Native {

    @Override
    public String name() {
        return "Base64Decode";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        return new String(Base64.getMimeDecoder().decode(String.valueOf(args[0])), StandardCharsets.UTF_8);
    }
}
