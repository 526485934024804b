package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MQ server: in-memory queues by name. What is published stays in its queue, in
 * order, until clear().
 */
public class MQBroker {

    private static final Map<String, List<Object>> QUEUES = new HashMap<>();

    /**
     * A copy of what was published to the queue, oldest first; empty for an unknown queue.
     */
    public static List<Object> messages(String queueName) {
        synchronized (QUEUES) {
            List<Object> queue = QUEUES.get(queueName);
            return queue == null ? Collections.emptyList() : new ArrayList<>(queue);
        }
    }

    public static void clear() {
        synchronized (QUEUES) {
            QUEUES.clear();
        }
    }

    static void send(String queueName, Object message) {
        synchronized (QUEUES) {
            QUEUES.computeIfAbsent(queueName, q -> new ArrayList<>()).add(message);
        }
    }
}
