/*
 * Emptiness checks that accept null: null counts as empty for collections and maps.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Only a Collection version exists; maps use !isEmpty(map).
     */
    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
