package kd.bos.util;

/**
 * Stand-in for the platform's setting change listener.
 */
public interface ConfigurationChangeListener {

    void onChange(String key, Object newValue);
}
