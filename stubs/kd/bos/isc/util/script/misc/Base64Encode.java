// Stand-in for the host platform: script function Base64Encode(text); JDK Base64 of the UTF-8 bytes.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class Base64Encode implements Native {

    @Override
    public String name() {
        return "Base64Encode";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(String.valueOf(args[0]).getBytes(StandardCharsets.UTF_8));
    }
}
