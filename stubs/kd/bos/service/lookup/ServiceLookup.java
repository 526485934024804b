package kd.bos.service.lookup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.service.register.ServiceRegister;

/**
 * Stand-in for the platform's remote service lookup. All apps run in this JVM, so an app id is its
 * own service app, and a service interface is served by the local class that provides it; the
 * caller must have registered as a consumer of the interface (under its simple name).
 */
public class ServiceLookup {

    /**
     * Interface simple name to the class that serves it here.
     */
    private static final Map<String, String> PROVIDERS = new HashMap<>();

    static {
        PROVIDERS.put("DtxTxDispatchService", "kd.bos.service.lookup.TxServiceApp");
    }

    public static String getServiceAppId(String appId) {
        return appId;
    }

    /**
     * One shared provider instance per class. Fails with IllegalStateException when no consumer
     * is registered for the interface, no provider is known, or the provider cannot be loaded.
     */
    public static <T> T lookup(Class<T> serviceInterface, String serviceAppId) {
        String serviceName = serviceInterface.getSimpleName();
        if (ServiceRegister.getConsumerConfig(serviceName) == null) {
            throw new IllegalStateException("No consumer registered for service " + serviceName + " (app "
                    + serviceAppId + "); start KdtxClientRegisterService first");
        }
        String providerClass = PROVIDERS.get(serviceName);
        if (providerClass == null) {
            throw new IllegalStateException("No provider of service " + serviceName + " for app " + serviceAppId);
        }
        Object provider;
        try {
            provider = TypesContainer.getOrRegisterSingletonInstance(providerClass);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Provider " + providerClass + " of service " + serviceName
                    + " is not available", e);
        }
        if (!serviceInterface.isInstance(provider)) {
            throw new IllegalStateException("Provider " + providerClass + " does not implement "
                    + serviceInterface.getName());
        }
        return serviceInterface.cast(provider);
    }
}
