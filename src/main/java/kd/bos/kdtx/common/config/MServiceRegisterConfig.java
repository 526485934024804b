/*
 * Describes one microservice registration and renders it as JSON through toString. A registration
 * is either a consumer of the transaction dispatch service or a provider of a given interface. The
 * two static factories set role, interface, implementation and app. Timeout and retries are
 * optional, and only their setters change an instance after creation. toString fills an
 * insertion-ordered map, so the keys always appear in the same order, and null values are left
 * out.
 */
package kd.bos.kdtx.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * 微服务注册配置，toString 的结果交给 ServiceRegister
 */
public class MServiceRegisterConfig {

    private static final String ROLE_CONSUMER = "consumer";
    private static final String ROLE_SERVICE = "service";

    /**
     * consumer 或 service
     */
    private String role;

    /**
     * 服务接口类全名
     */
    private String interfaceName;

    /**
     * 服务实现类全名，消费者为空
     */
    private String implClassName;

    /**
     * 服务所在应用，提供者为空
     */
    private String appId;

    private String serviceTimeout;

    private String serviceRetries;

    /**
     * The constructor is private, so every instance comes from one of the two factories and its
     * role is always consumer or service.
     */
    private MServiceRegisterConfig(String role, String interfaceName, String implClassName, String appId) {
        this.role = role;
        this.interfaceName = interfaceName;
        this.implClassName = implClassName;
        this.appId = appId;
    }

    /**
     * Consumer of the transaction service (DtxTxDispatchService) in app AppInfo.APP_ID.
     */
    public static MServiceRegisterConfig getTCCTxDispatchServiceConsumerConfig() {
        return new MServiceRegisterConfig(ROLE_CONSUMER, DtxTxDispatchService.class.getName(), null,
                AppInfo.APP_ID.getName());
    }

    public static MServiceRegisterConfig getMServiceServiceConfig(String interfaceClassName, String implClassName) {
        // Providers carry no appId, so toString for one emits only role and interface, plus impl
        // when it is non-null.
        return new MServiceRegisterConfig(ROLE_SERVICE, interfaceClassName, implClassName, null);
    }

    /**
     * The timeout is kept as text and emitted unchanged under the timeout key.
     */
    public void setServiceTimeout(String serviceTimeout) {
        this.serviceTimeout = serviceTimeout;
    }

    public void setServiceRetries(String serviceRetries) {
        this.serviceRetries = serviceRetries;
    }

    /**
     * A JSON object with the keys role, interface, impl, appId, timeout and retries; keys whose
     * value is null are left out.
     */
    @Override
    public String toString() {
        Map<String, String> config = new LinkedHashMap<>();
        put(config, "role", role);
        put(config, "interface", interfaceName);
        put(config, "impl", implClassName);
        put(config, "appId", appId);
        put(config, "timeout", serviceTimeout);
        put(config, "retries", serviceRetries);
        return JsonUtils.getParasStr(config);
    }

    /**
     * Skipping nulls instead of writing them keeps unset options such as retries out of the output
     * entirely.
     */
    private static void put(Map<String, String> config, String key, String value) {
        if (value != null) {
            config.put(key, value);
        }
    }
}
