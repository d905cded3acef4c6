/*
 * Error codes carried by OpenApiException, each mapped to the HTTP status it reports; several
 * share a status, for example Data_Invalid and HTTP_BAD_REQUEST are both 400.
 */
package kd.bos.openapi.common.constant;

/**
 * OpenAPI 错误码，状态码同 HTTP 状态码
 */
public enum ApiErrorCode {
    Data_Invalid(400),
    Data_NoAuth(401),
    Data_NotFound(404),
    Data_UpdateFail(500),
    HTTP_BAD_REQUEST(400),
    HTTP_UNAUTHORIZED(401),
    HTTP_FORBIDDEN(403),
    HTTP_NOT_FOUND(404),
    HTTP_NOT_ACCEPTABLE(406),
    HTTP_INTERNAL_ERROR(500),
    SCRIPT_ERROR(500);

    private final int statusCode;

    ApiErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
