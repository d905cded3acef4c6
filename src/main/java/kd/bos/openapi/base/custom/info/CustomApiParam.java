/*
 * Models one node of a custom API parameter tree. A node has a name, type, required flag,
 * description and example, plus shape flags: multi-value, array, map, array depth and path
 * variable. Its children sit in a list ordered by position: addChild appends a child and sets
 * hasChild, and getChildList sorts the list in place before returning it. toString renders the
 * node as one fixed-width text row indented by level. equals and hashCode compare content
 * including the child list, but they ignore entryId, parentId, the extension types, arrayLevel,
 * hasChild, descML, exampleML and isPathVariable.
 */
package kd.bos.openapi.base.custom.info;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;
import kd.bos.openapi.common.util.StringUtil;

public class CustomApiParam implements Serializable {
    private Long entryId;
    private Long parentId;
    private String paramName;
    private String paramType;
    private String paramsExtType;
    private String paramsExtValueType;
    private boolean required = false;
    private String desc;
    // 描述 多语种信息
    private ILocaleString descML;
    private int level;
    private Object example;
    private ILocaleString exampleML;
    /**
     * The final field keeps the same list object; getChildList hands out this list directly after
     * sorting it.
     */
    private final List<CustomApiParam> childList = new ArrayList<>();
    private int position = 0;
    private boolean isMulValue = false;
    private boolean isArray = false;
    private boolean isMap = false;
    /**
     * Set to true only by addChild and never reset; it has no setter.
     */
    private boolean hasChild = false;

    private int arrayLevel = 0;

    private boolean isPathVariable = false;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDesc() {
        // A null or empty description is reported as "-", so getDesc never returns empty. equals
        // still compares the raw field.
        if(StringUtil.isEmpty(desc)) {
            return "-";
        }
        return desc;
    }
    public ILocaleString getDescML() {
        return descML;
    }

    public void setDesc(String desc) {
        // 描述 多语种信息
        this.descML = AnnotationMulLangUtil.getLocaleString(desc);
        this.desc = this.descML.getLocaleValue();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }
    public ILocaleString getExampleML() {
        return exampleML;
    }
    public void setExampleML(ILocaleString exampleML) {
        this.exampleML = exampleML;
    }

    public List<CustomApiParam> getChildList() {
        // Sorting runs on every read and reorders the stored list. List.sort is stable, so
        // children with the same position keep their insertion order.
        this.childList.sort(getComparator());
        return childList;
    }

    public void addChild(CustomApiParam child) {
        this.hasChild = true;
        this.childList.add(child);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isMulValue() {
        return isMulValue;
    }

    public void setMulValue(boolean mulValue) {
        isMulValue = mulValue;
    }

    public boolean isArray() {
        return isArray;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public boolean isMap() {
        return isMap;
    }

    public void setMap(boolean map) {
        isMap = map;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public int getArrayLevel() {
        return arrayLevel;
    }

    public void setArrayLevel(int arrayLevel) {
        this.arrayLevel = arrayLevel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Indents 4 spaces for each level beyond 2, then adds a 4-underscore branch mark for
        // levels above 1. Level 1 gets no prefix, because addStrLength adds nothing for a length
        // of zero or less. Level 2 gets "____", and level 3 gets 4 spaces then "____".
        sb.append(addStrLength("", 4 * (level-2), false, ' '));
        sb.append(addStrLength("", level > 1 ? 4 : 0, false, '_'));
        // Name, flag summary and example are left-aligned and padded to 20, 30 and 50 characters.
        // Longer values are not cut, so they push the later columns to the right.
        sb.append(addStrLength(this.paramName, 20, false, ' '));
        sb.append(addStrLength(this.level + " " + this.isMulValue + " " + this.isArray + " " + this.isMap + " " + this.hasChild +" " + this.arrayLevel, 30, false, ' '));
        sb.append(addStrLength(example!=null? JSON.toJSONString(example) : "", 50, false, ' '));
        // The type is right-aligned in a 50-character column.
        sb.append(addStrLength(this.paramType, 50, true, ' '));
        return sb.toString();
    }

    /**
     * Pads str with c up to length: it appends when isPre is false and prepends when isPre is
     * true. For example, ("ab", 4, true, '.') gives "..ab". A str that is already at least length
     * long is returned unchanged.
     */
    private String addStrLength(String str, int length, boolean isPre, char c) {
        int strLen = str.length();
        StringBuilder sb = new StringBuilder(str);
        for(int i=strLen; i<length; i++) {
            if(isPre) {
                sb.insert(0, c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Orders by position, ascending; getChildList uses it, and callers can use it to sort other
     * parameter lists.
     */
    public static Comparator<CustomApiParam> getComparator() {
        return Comparator.comparingInt(CustomApiParam::getPosition);
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParamsExtType() {
        return paramsExtType;
    }

    public void setParamsExtType(String paramsExtType) {
        this.paramsExtType = paramsExtType;
    }

    public String getParamsExtValueType() {
        return paramsExtValueType;
    }

    public void setParamsExtValueType(String paramsExtValueType) {
        this.paramsExtValueType = paramsExtValueType;
    }

    public boolean isPathVariable() {
        return isPathVariable;
    }

    public void setPathVariable(boolean pathVariable) {
        isPathVariable = pathVariable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomApiParam param = (CustomApiParam) o;
        // childList is compared with List.equals, which recurses into each child's equals and
        // depends on order. The list is sorted only when read, so two trees with the same children
        // added in different orders compare unequal until getChildList has been called on both.
        return required == param.required && level == param.level && position == param.position && isMulValue == param.isMulValue && isArray == param.isArray && isMap == param.isMap && Objects.equals(paramName, param.paramName) && Objects.equals(paramType, param.paramType) && Objects.equals(desc, param.desc) && Objects.equals(example, param.example) && Objects.equals(childList, param.childList);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal params get equal hashes. Hashing
        // walks the whole child subtree.
        return Objects.hash(paramName, paramType, required, desc, level, example, childList, position, isMulValue, isArray, isMap);
    }
}
