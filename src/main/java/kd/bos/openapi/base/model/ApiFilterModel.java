/*
 * Holds one row of a query API's filter definition as plain strings: entity, field, comparison
 * type, value text, brackets and logic. Alongside these it keeps a constant value of any type. The
 * model itself does no parsing or validation; it only stores what is set.
 */
package kd.bos.openapi.base.model;

/**
 * 查询接口的一行过滤条件（openapi_apilist.filter_entity）
 */
public class ApiFilterModel {

    private String entityNumber;

    /**
     * Opening bracket text for this row, stored as given.
     */
    private String leftBracket;

    private String fieldName;

    /**
     * Comparison type, kept as text exactly as defined in the row.
     */
    private String compareType;

    /**
     * Filter value as text, separate from the typed constant below.
     */
    private String filterValue;

    private String rightBracket;

    /**
     * Logic text linking this row with others, kept as text.
     */
    private String logic;

    /**
     * Typed as Object, unlike filterValue, so a non-string constant can be held as is.
     */
    private Object constantValue;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public Object getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(Object constantValue) {
        this.constantValue = constantValue;
    }
}
