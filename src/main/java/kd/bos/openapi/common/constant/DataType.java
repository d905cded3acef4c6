/*
 * Parameter data types, plus a test for array-typed parameters.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口参数的数据类型
 */
public enum DataType {
    ENTRIES("entries");

    private final String type;

    DataType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    /**
     * 数组参数：类型为 array 或以 [] 结尾（如 String[]）
     */
    public static boolean isArray(String paramType) {
        // "String[]" and "ARRAY" count as arrays; null and "String" do not.
        return paramType != null && ("array".equalsIgnoreCase(paramType) || paramType.endsWith("[]"));
    }
}
