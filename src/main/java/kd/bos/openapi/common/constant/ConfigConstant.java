/*
 * Holds the account book id, 0, under which platform system parameters are kept.
 */
package kd.bos.openapi.common.constant;

public class ConfigConstant {

    /**
     * 开放平台系统参数所属账簿（不分账簿）
     */
    public static final long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;

    private ConfigConstant() {
    }
}
