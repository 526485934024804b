/*
 * Resolves service implementations by name from a static table that maps service names to
 * implementation class names. The table starts with one entry, branchDispatch, and can be extended
 * through putService. Lookups turn the class name into an instance through TypesContainer.
 */
package kd.bos.kdtx.sdk.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    /**
     * 服务名与实现类名称的映射
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    private static Log log = LogFactory.getLog("ServiceFactory");

    static {
        serviceMap.put("branchDispatch", "kd.bos.kdtx.sdk.service.impl.KdtxBranchDispatchServiceImpl");
    }

    /**
     * Uses the class's simple name as the key, so getService(Foo.class) succeeds only when an
     * entry was put under "Foo"; the cast is unchecked.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * Overwrites any earlier mapping for the same name.
     */
    public static void putService(String serviceName, String serviceImpl){
        serviceMap.put(serviceName, serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name fails with a localized message naming the service and the current
        // application.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "KdtxServiceFactory_0", "bos-kdtx-sdk", new Object[0]),
                    serviceName, appName
            ));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
