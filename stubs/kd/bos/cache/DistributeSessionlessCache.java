package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed key-value cache: in memory, each entry with its own
 * lifetime in seconds.
 */
public class DistributeSessionlessCache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /**
     * A timeout of zero or less keeps the entry until it is removed or replaced.
     */
    public void put(String key, String value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expiresAt));
    }

    /**
     * Null when the key is absent or its entry has expired.
     */
    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private static class Entry {
        private final String value;
        private final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
