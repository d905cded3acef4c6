// Stand-in for the host platform: the registry of plug-in classes by name; hands on to the context class loader.
package kd.bos.dataentity;

public class TypesContainer {

    private TypesContainer() {
    }

    /** The class of that name; a missing class fails with a ClassNotFoundException as cause. */
    public static Class<?> getOrRegister(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(className, e);
        }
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
