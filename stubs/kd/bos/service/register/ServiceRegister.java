package kd.bos.service.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's microservice registry. It records consumer and service
 * registrations: service name to config text; a later registration of a name replaces it.
 */
public class ServiceRegister {

    private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, String> SERVICES = new ConcurrentHashMap<>();

    public static void registerConsumer(String serviceName, String config) {
        CONSUMERS.put(serviceName, String.valueOf(config));
    }

    public static void registerService(String serviceName, String config) {
        SERVICES.put(serviceName, String.valueOf(config));
    }

    /**
     * The config of the consumer registered under this name, or null.
     */
    public static String getConsumerConfig(String serviceName) {
        return CONSUMERS.get(serviceName);
    }

}
