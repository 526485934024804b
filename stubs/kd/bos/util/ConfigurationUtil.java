package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's settings service. Settings are system properties; set() changes one
 * and tells the observers of that key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    /**
     * A null value removes the property; the observers then receive null.
     */
    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<ConfigurationChangeListener> listeners = OBSERVERS.get(key);
        if (listeners != null) {
            for (ConfigurationChangeListener listener : listeners) {
                listener.onChange(key, value);
            }
        }
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
