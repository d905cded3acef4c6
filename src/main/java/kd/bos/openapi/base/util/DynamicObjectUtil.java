/*
 * Converts DynamicObject instances to and from plain maps, using DcJsonSerializer with a
 * DynamicObjectSerializationBinder. Every method builds its binder with setOnlyDbProperty(false).
 * The array and list methods return null for null input and an immutable empty list for empty
 * input. serializeToListMap builds a binder from each object's own type. The methods taking a
 * DynamicObjectType share one binder and serializer across all elements, built from that type.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DynamicObjectUtil {

    /**
     * 将DynamicObject[]序列化成List<Map<String,Object>>
     *
     * @param objects DynamicObject[]
     */
    public static List<Map<String, Object>> serializeToListMap(DynamicObject[] objects) {
        // Callers must not add to the empty list returned here, since Collections.emptyList is
        // immutable.
        if (objects == null) {
            return null;
        } else if (objects.length == 0) {
            return Collections.emptyList();
        }


        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            // A new binder and serializer are built per element, so an array mixing object types
            // serializes each element by its own type. Elements must be non-null, because
            // getDynamicObjectType is called on each one.
            @SuppressWarnings("deprecation")
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(object.getDynamicObjectType());
            binder.setOnlyDbProperty(false);
            DcJsonSerializer jsr = new DcJsonSerializer(binder);
            Map<String, Object> map = jsr.serializeToMap(object, null);
            list.add(map);
        }
        return list;

    }

    /**
     * 将DynamicObject序列化成Map<String,Object>
     *
     * @param object DynamicObject
     */
    @SuppressWarnings("deprecation")
    public static Map<String, Object> serializeToMap(DynamicObject object) {
        // Null in, null out; otherwise one binder is built from the object's own type.
        if (object == null) {
            return null;
        }


        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(object.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        Map<String, Object> map = jsr.serializeToMap(object, null);
        return map;

    }

    /**
     * 将DynamicObject[]序列化成List<Map<String,Object>>
     *
     * @param objects DynamicObject[]
     * @param dt      DynamicObjectType
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt) {
        // Delegates with false for isSerializeDefaultValue.
        return serializeToMap(objects, dt, false);
    }

    /**
     * 将DynamicObject[]序列化成List<Map<String,Object>>
     *
     * @param objects               DynamicObject[]
     * @param dt                    DynamicObjectType
     * @param isSerializeDefaultValue 是否序列化默认值
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt, boolean isSerializeDefaultValue) {
        if (objects == null) {
            return null;
        } else if (objects.length == 0) {
            return Collections.emptyList();
        }


        // One binder and serializer, built from dt, serve every element in the array.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        // Whether default values are written follows the caller's flag.
        binder.setSerializeDefaultValue(isSerializeDefaultValue);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, Object> map = jsr.serializeToMap(object, null);
            list.add(map);
        }
        return list;

    }

    /**
     * 将DynamicObject[]序列化成List<Map<String,Object>> ， 不序列化默认值
     *
     * @param objects DynamicObject[]
     * @param dt      DynamicObjectType
     */
    public static List<Map<String, Object>> serializeToMapWithOutDefaultValue(DynamicObject[] objects, DynamicObjectType dt) {
        if (objects == null) {
            return null;
        } else if (objects.length == 0) {
            return Collections.emptyList();
        }


        // Unlike the three-argument overload, setSerializeDefaultValue is not called, so the
        // binder keeps whatever setting it starts with.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, Object> map = jsr.serializeToMap(object, null);
            list.add(map);
        }
        return list;

    }

    /**
     * Rebuilds DynamicObjects of type dt from maps such as those the serializers produce. Null and
     * empty input are handled as in the serializers.
     */
    public static List<DynamicObject> deserializeFromMap(List<Map<String, Object>> objects, DynamicObjectType dt) {
        if (objects == null) {
            return null;
        } else if (objects.isEmpty()) {
            return Collections.emptyList();
        }


        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        // Set to true here, whereas the two-argument serializeToMap passes false.
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<DynamicObject> list = new ArrayList<>(objects.size());
        for (Map<String, Object> object : objects) {
            // Each deserialized result is cast to DynamicObject. Null is passed as the second
            // argument, as in the serializing calls.
            DynamicObject dynamicObject = (DynamicObject) jsr.deserializeFromMap(object, null);
            list.add(dynamicObject);
        }
        return list;
    }

}
