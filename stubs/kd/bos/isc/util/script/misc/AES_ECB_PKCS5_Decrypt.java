// Stand-in for the host platform: script function AES_ECB_PKCS5_Decrypt(key, base64); JDK AES/ECB/PKCS5Padding.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class AES_ECB_PKCS5_Decrypt implements Native {

    @Override
    public String name() {
        return "AES_ECB_PKCS5_Decrypt";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) throws Exception {
        String key = String.valueOf(args[0]);
        String base64 = String.valueOf(args[1]);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
