// Stand-in for the host platform: script function ToEasID(longId); long to an EAS-style string ID (see ToLongID for the layout).
package kd.bos.isc.util.connector.s;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class ToEasID implements Native {

    /** Type suffix of the IDs made here; ToLongID reads only the Base64 part before it. */
    public static final String SUFFIX = "0000";

    @Override
    public String name() {
        return "ToEasID";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        long id = args[0] instanceof Number ? ((Number) args[0]).longValue() : Long.parseLong(String.valueOf(args[0]));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8).putLong(id).array()) + SUFFIX;
    }
}
