/*
 * Special operation names; getOp returns the exact spelling, such as "deleteEntryRows", camel case
 * included.
 */
package kd.bos.openapi.common.constant;

/**
 * 业务操作类接口的特殊操作
 */
public enum ApiOperationType {
    QUERY("query"),
    DELETEENTRYROWS("deleteEntryRows"),
    APPENDENTRYROWS("appendEntryRows");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
