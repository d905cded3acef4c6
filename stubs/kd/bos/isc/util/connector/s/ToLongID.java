// Stand-in for the host platform: script function ToLongID(easId); EAS-style ID = Base64 of the 8 big-endian bytes (12 chars) + type suffix, back to long.
package kd.bos.isc.util.connector.s;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class ToLongID implements Native {

    @Override
    public String name() {
        return "ToLongID";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        String id = String.valueOf(args[0]);
        return ByteBuffer.wrap(Base64.getDecoder().decode(id.substring(0, 12))).getLong();
    }
}
