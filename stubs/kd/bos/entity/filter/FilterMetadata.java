// Stand-in for the host platform: the compare operators per field type; hands on to a fixed table of the host.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Field types "text", "number" and "date". Date fields compare by day, with their own operators: same names
 * as the plain ones, ids prefixed with "date ".
 */
public class FilterMetadata {

    private static final String MODULE = "bos-entity-core";

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final List<CompareCategory> categories = new ArrayList<>();

    private FilterMetadata() {
        CompareTypeEnum[] common = {CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN,
            CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL};
        List<CompareType> text = types("", common);
        text.addAll(types("", CompareTypeEnum.LIKE, CompareTypeEnum.NOTLIKE, CompareTypeEnum.LEFTLIKE,
                CompareTypeEnum.RIGHTLIKE));
        List<CompareType> number = types("", common);
        number.addAll(types("", CompareTypeEnum.GREATER, CompareTypeEnum.LESS, CompareTypeEnum.GREATEROREQUAL,
                CompareTypeEnum.LESSOREQUAL));
        List<CompareType> date = types("date ", CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL,
                CompareTypeEnum.GREATER, CompareTypeEnum.LESS, CompareTypeEnum.GREATEROREQUAL,
                CompareTypeEnum.LESSOREQUAL);
        date.addAll(types("", CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL));
        categories.add(new CompareCategory("text", text));
        categories.add(new CompareCategory("number", number));
        categories.add(new CompareCategory("date", date));
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public List<CompareCategory> getCompareCategories() {
        return Collections.unmodifiableList(categories);
    }

    /** The category of a field type, null for an unknown type. */
    CompareCategory getCategory(String fieldType) {
        return categories.stream().filter(c -> c.fieldType.equals(fieldType)).findFirst().orElse(null);
    }

    private static List<CompareType> types(String idPrefix, CompareTypeEnum... compares) {
        List<CompareType> list = new ArrayList<>();
        for (CompareTypeEnum compare : compares) {
            list.add(new CompareType(idPrefix + compare.getId(), name(compare)));
        }
        return list;
    }

    private static String name(CompareTypeEnum compare) {
        switch (compare) {
            case EQUAL:
                return ResManager.loadKDString("等于", "FilterMetadata_0", MODULE);
            case NOTEQUAL:
                return ResManager.loadKDString("不等于", "FilterMetadata_1", MODULE);
            case IN:
                return ResManager.loadKDString("在……中", "FilterMetadata_2", MODULE);
            case NOTIN:
                return ResManager.loadKDString("不在……中", "FilterMetadata_3", MODULE);
            case ISNULL:
                return ResManager.loadKDString("为空", "FilterMetadata_4", MODULE);
            case ISNOTNULL:
                return ResManager.loadKDString("不为空", "FilterMetadata_5", MODULE);
            case LIKE:
                return ResManager.loadKDString("包含", "FilterMetadata_6", MODULE);
            case NOTLIKE:
                return ResManager.loadKDString("不包含", "FilterMetadata_7", MODULE);
            case LEFTLIKE:
                return ResManager.loadKDString("以……开始", "FilterMetadata_8", MODULE);
            case RIGHTLIKE:
                return ResManager.loadKDString("以……结束", "FilterMetadata_9", MODULE);
            case GREATER:
                return ResManager.loadKDString("大于", "FilterMetadata_10", MODULE);
            case LESS:
                return ResManager.loadKDString("小于", "FilterMetadata_11", MODULE);
            case GREATEROREQUAL:
                return ResManager.loadKDString("大于等于", "FilterMetadata_12", MODULE);
            default:
                return ResManager.loadKDString("小于等于", "FilterMetadata_13", MODULE);
        }
    }

    /** The compare operators of one field type. */
    public static class CompareCategory {

        private final String fieldType;

        private final List<CompareType> compareTypes;

        CompareCategory(String fieldType, List<CompareType> compareTypes) {
            this.fieldType = fieldType;
            this.compareTypes = Collections.unmodifiableList(compareTypes);
        }

        public List<CompareType> getCompareTypes() {
            return compareTypes;
        }
    }
}
