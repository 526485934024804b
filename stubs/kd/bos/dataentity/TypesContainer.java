package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's type registry: classes by name, and one shared instance per class
 * name.
 */
public class TypesContainer {

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        Class<?> type = TYPES.get(className);
        if (type == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TypesContainer.class.getClassLoader();
            }
            type = Class.forName(className, true, loader);
            TYPES.put(className, type);
        }
        return type;
    }

    /**
     * Created with the public no-arg constructor on first use. A failure is rethrown unchecked.
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        // A plain lock rather than computeIfAbsent: a constructor may itself ask for another
        // instance here.
        synchronized (INSTANCES) {
            Object instance = INSTANCES.get(className);
            if (instance == null) {
                try {
                    instance = getOrRegister(className).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create an instance of " + className, e);
                }
                INSTANCES.put(className, instance);
            }
            return instance;
        }
    }
}
