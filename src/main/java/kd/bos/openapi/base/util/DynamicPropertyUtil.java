/*
 * Classifies a stored property type name as multi-select base data, one of three entry kinds, or
 * the combo display-text field. Each check accepts null, because the constant is the receiver.
 */
package kd.bos.openapi.base.util;

/**
 * 按接口参数定义中保存的数据模型（属性类型名）判断属性种类
 */
public class DynamicPropertyUtil {

    private static final String MUL_BASEDATA_PROP = "MulBasedataProp";

    private static final String ENTRY_PROP = "EntryProp";

    private static final String SUB_ENTRY_PROP = "SubEntryProp";

    private static final String LINK_ENTRY_PROP = "LinkEntryProp";

    /**
     * 下拉字段的显示文本（非数据库字段，由下拉值得到）
     */
    private static final String COMBO_FIELD_TITLE = "ComboFieldTitle";

    /**
     * 多选基础资料
     */
    public static boolean isMb(String dataModel) {
        return MUL_BASEDATA_PROP.equals(dataModel);
    }

    /**
     * 分录、子分录或关联分录
     */
    public static boolean isEntry(String dataModel) {
        return ENTRY_PROP.equals(dataModel) || SUB_ENTRY_PROP.equals(dataModel) || LINK_ENTRY_PROP.equals(dataModel);
    }

    public static boolean isComBoFieldTitle(String dataModel) {
        // Unlike the other checks this one ignores case, so "combofieldtitle" also counts.
        return COMBO_FIELD_TITLE.equalsIgnoreCase(dataModel);
    }
}
