// Stand-in for the host platform: a field used in a filter condition; its compare operators come from FilterMetadata.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FilterField {

    private final String fieldName;

    private final List<CompareType> compareTypes;

    private FilterField(String fieldName, List<CompareType> compareTypes) {
        this.fieldName = fieldName;
        this.compareTypes = compareTypes;
    }

    /** The field of the entity; fails when the entity has no such field or its type has no operators. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        String fieldType = entityType.getFieldType(fieldName);
        FilterMetadata.CompareCategory category = fieldType == null ? null : FilterMetadata.get().getCategory(fieldType);
        if (category == null) {
            throw new KDException(BosErrorCode.configNotFound,
                    String.format("Field %s of entity %s cannot be used in a filter.", fieldName, entityType.getName()));
        }
        return new FilterField(fieldName, category.getCompareTypes());
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public String getFieldName() {
        return fieldName;
    }
}
