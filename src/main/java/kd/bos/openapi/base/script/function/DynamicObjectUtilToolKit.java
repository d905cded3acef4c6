/*
 * Exposes DynamicObjectUtil's map serialization to scripts, for a single object or for a list.
 */
package kd.bos.openapi.base.script.function;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.openapi.base.util.DynamicObjectUtil;

/**
 * 脚本中把DynamicObject序列化为Map
 */
public class DynamicObjectUtilToolKit implements Identifier {

    /**
     * The name by which scripts refer to this toolkit.
     */
    @Override
    public String name() {
        return "DynamicObjectUtilToolKit";
    }

    public Map<String, Object> serializeToMap(DynamicObject object) {
        return DynamicObjectUtil.serializeToMap(object);
    }

    public List<Map<String, Object>> serializeToListMap(List<DynamicObject> objects) {
        // A null list returns null. Otherwise the list is copied into an array for the util call.
        return objects == null ? null : DynamicObjectUtil.serializeToListMap(objects.toArray(new DynamicObject[0]));
    }
}
