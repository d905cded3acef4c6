// Stand-in for the host platform: script function JwkToRSAPrivateKey(jwk); JWK (JSON text or object) to a JDK RSA private key.
package kd.bos.isc.util.script.misc;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.script.core.Native;

public class JwkToRSAPrivateKey implements Native {

    @Override
    public String name() {
        return "JwkToRSAPrivateKey";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) throws Exception {
        Map<?, ?> jwk = args[0] instanceof Map ? (Map<?, ?>) args[0] : (Map<?, ?>) Json.toObject(String.valueOf(args[0]));
        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(num(jwk, "n"), num(jwk, "e"), num(jwk, "d"),
                num(jwk, "p"), num(jwk, "q"), num(jwk, "dp"), num(jwk, "dq"), num(jwk, "qi"));
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    private static BigInteger num(Map<?, ?> jwk, String name) {
        return new BigInteger(1, Base64.getUrlDecoder().decode(String.valueOf(jwk.get(name))));
    }
}
