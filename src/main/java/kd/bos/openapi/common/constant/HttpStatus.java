/*
 * HTTP statuses by name with their numeric codes; only 403 is defined.
 */
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    FORBIDDEN(403);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
