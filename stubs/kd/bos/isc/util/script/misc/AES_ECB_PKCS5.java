// Stand-in for the host platform: script function AES_ECB_PKCS5(key, text); JDK AES/ECB/PKCS5Padding, result in Base64.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Native;

public class AES_ECB_PKCS5 implements Native {

    @Override
    public String name() {
        return "AES_ECB_PKCS5";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) throws Exception {
        String key = String.valueOf(args[0]);
        String text = String.valueOf(args[1]);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
