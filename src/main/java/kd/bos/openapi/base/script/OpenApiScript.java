/*
 * Holds one process-wide LifeScriptEngine, set up once in the static initializer with helper
 * functions, JDBC type constants and FastJson feature flags. Each compiled Program is wrapped so
 * callers can run it against a map, a binding or a ScriptContext. Every eval overload ends in
 * program.eval, using either a new LifeScriptContext or the given context. All compiling goes
 * through the shared engine, so anything added later through register is also visible to later
 * compiles.
 */
package kd.bos.openapi.base.script;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.isc.util.connector.s.ToEasID;
import kd.bos.isc.util.connector.s.ToLongID;
import kd.bos.isc.util.script.LifeScriptContext;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.LifeScriptEngineFactory;
import kd.bos.isc.util.script.ScriptBinding;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.misc.AES_ECB_PKCS5;
import kd.bos.isc.util.script.misc.AES_ECB_PKCS5_Decrypt;
import kd.bos.isc.util.script.misc.Base64Decode;
import kd.bos.isc.util.script.misc.Base64Encode;
import kd.bos.isc.util.script.misc.JwkToRSAPrivateKey;
import kd.bos.isc.util.script.parser.Program;
import kd.bos.openapi.base.script.function.DBToolKit;
import kd.bos.openapi.base.script.function.DynamicObjectUtilToolKit;
import kd.bos.openapi.base.script.function.JSONToolKit;
import kd.bos.openapi.base.script.function.MSToolKit;
import kd.bos.openapi.base.script.function.ThrowToolKit;
import kd.bos.openapi.common.util.JsonUtil;

public class OpenApiScript {

    private static final long serialVersionUID = 1883659082557503734L;

    private static final LifeScriptEngine engine;

    static {
        // The engine must exist before any register call below, since each one delegates to it.
        LifeScriptEngineFactory fac = new LifeScriptEngineFactory();
        engine = fac.getScriptEngine();
        // ID转长整型
        register(new ToLongID());
        // 长整型转ID
        register(new ToEasID());
        // AES加密
        register(new AES_ECB_PKCS5());
        // AES解密
        register(new AES_ECB_PKCS5_Decrypt());
        // 解码
        register(new Base64Decode());
        // 编码
        register(new Base64Encode());
        // JWK生成RSAPrivateKey
        register(new JwkToRSAPrivateKey());
        // 初始化不同数据库的常量，指定一些字符的类型
        register("VARCHAR", Types.VARCHAR);
        // Each name is bound to its java.sql.Types code, so scripts can pass a column type by
        // name; DATETIME is an alias for the TIMESTAMP code.
        register("NVARCHAR", Types.NVARCHAR);
        register("CHAR", Types.CHAR);
        register("NCHAR", Types.NCHAR);
        register("DOUBLE", Types.DOUBLE);
        register("BINARY", Types.BINARY);
        register("BLOB", Types.BLOB);
        register("CLOB", Types.CLOB);
        register("NCLOB", Types.NCLOB);
        register("BIT", Types.BIT);
        register("BIGINT", Types.BIGINT);
        register("INTEGER", Types.INTEGER);
        register("DECIMAL", Types.DECIMAL);
        register("TIMESTAMP", Types.TIMESTAMP);
        register("DATETIME", Types.TIMESTAMP);
        register(new DBToolKit());
        register(new MSToolKit());
        register(new JSONToolKit());
        register(new DynamicObjectUtilToolKit());
        // 指定FastJson序列化方法的标识
        register("FJ_" + SerializerFeature.WriteDateUseDateFormat.name(), SerializerFeature.WriteDateUseDateFormat);
        // Each name is FJ_ followed by the enum name, for example FJ_PrettyFormat.
        register("FJ_" + SerializerFeature.WriteMapNullValue.name(), SerializerFeature.WriteMapNullValue);
        register("FJ_" + SerializerFeature.WriteBigDecimalAsPlain.name(), SerializerFeature.WriteBigDecimalAsPlain);
        register("FJ_" + SerializerFeature.PrettyFormat.name(), SerializerFeature.PrettyFormat);
        
        register(new ThrowToolKit());
    }

    private final Program program;

    /**
     * Private, so instances come only from compile.
     */
    private OpenApiScript(Program program) {
        this.program = program;
    }

    /**
     * Calling it forces class loading, which runs the static initializer and registers everything
     * before the first script is compiled.
     */
    public static void init() {
        // 调用该方法进行静态变量初始化
    }

    /**
     * A null script means no transformation, so the value comes back unchanged. Otherwise the
     * value is converted with JsonUtil.toJSON and bound under varKey as the only variable.
     */
    public static Object eval(OpenApiScript script, String varKey, Object varValue) {
        if (script == null) {
            return varValue;
        }
        Map<String, Object> param = new HashMap<>(1);
        param.put(varKey, JsonUtil.toJSON(varValue));
        return script.eval(param);
    }

    /**
     * Compiles the text again on every call and runs it with the current ScriptBinding bindings.
     */
    public static Object eval(String text) {
        return compile(text).eval();
    }

    /**
     * Synchronized on the class, so concurrent registrations do not interleave on the shared
     * engine.
     */
    public static synchronized void register(Identifier obj) {
        engine.register(obj);
    }

    public static synchronized void register(String name, Object obj) {
        engine.register(name, obj);
    }

    public static OpenApiScript compile(String text) {
        return new OpenApiScript(engine.compile(text));
    }

    public static OpenApiScript compile(String text, Map<String, Object> context) {
        return new OpenApiScript(engine.compile(text, context));
    }

    /**
     * Delegates to the wrapped program; the unit is whatever Program.setTimeout uses.
     */
    public void setTimeout(int timeout) {
        program.setTimeout(timeout);
    }

    public Object eval() {
        return eval(ScriptBinding.getBindings());
    }

    public Object eval(Map<String, Object> params) {
        return eval(new LifeScriptContext(params));
    }

    public Object eval(ScriptBinding binding) {
        return eval(new LifeScriptContext(binding));
    }

    public Object eval(ScriptContext ctx) {
        return program.eval(ctx);
    }

    @Override
    public String toString() {
        // Returns the program's text form, which OpenApiScriptUtil.isEmptyScript inspects.
        return program.toString();
    }
}
