/*
 * Maps service names to implementation class names and hands out one shared instance per class
 * through TypesContainer. The map starts with the MQ publish service, and putService can add or
 * replace entries. A lookup by Class derives its key from the simple class name.
 */
package kd.bos.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    private static Log log = LogFactory.getLog("ServiceFactory");

    static {
        serviceMap.put("mqPublishService", "kd.bos.bos.inner.MqPublishService");
    }

    public static  <T> T getService(Class<T> clazz) {
        // Looks up by simple class name with its first letter in lower case, as the keys are
        // registered: MqPublishService gives "mqPublishService".
        String name = clazz.getSimpleName();
        return (T) getService(Character.toLowerCase(name.charAt(0)) + name.substring(1));
    }

    public static void putService(String serviceName,String serviceImpl) {
        serviceMap.put(serviceName,serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails with a runtime exception whose message names the service and
        // the current application.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "KdtxServiceFactory_0", "bos-kdtx-sdk", new Object[0]), serviceName, appName));
        }
        // The instance is created or reused by class name, so repeated lookups of one service
        // share it.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
