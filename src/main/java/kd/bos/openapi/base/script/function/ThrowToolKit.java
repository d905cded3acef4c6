/*
 * Lets a script stop with an error message by throwing an OpenApiException.
 */
package kd.bos.openapi.base.script.function;

import kd.bos.isc.util.script.core.Identifier;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 脚本中中断执行并返回错误：ThrowToolKit.throwException(message)
 */
public class ThrowToolKit implements Identifier {

    @Override
    public String name() {
        return "ThrowToolKit";
    }

    public void throwException(String message) {
        // The error code is always SCRIPT_ERROR; only the message comes from the script.
        throw new OpenApiException(ApiErrorCode.SCRIPT_ERROR, message);
    }
}
