// Stand-in for the host platform: the registry of plug-in classes by name; hands on to the context class loader.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    /** The class of that name, loaded once; a missing class fails with a ClassNotFoundException as cause. */
    public static Class<?> getOrRegister(String className) {
        Class<?> cls = TYPES.get(className);
        if (cls != null) {
            return cls;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            cls = Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(className, e);
        }
        TYPES.put(className, cls);
        return cls;
    }

    public static Object createInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + cls.getName() + ": " + e, e);
        }
    }

    public static Object createInstance(String className) {
        return createInstance(getOrRegister(className));
    }
}
