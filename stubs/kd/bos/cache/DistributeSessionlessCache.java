package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed key-value cache: in memory. Nothing here reads an entry
 * back, so the lifetime given with it is not kept.
 */
public class DistributeSessionlessCache {

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, value);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
