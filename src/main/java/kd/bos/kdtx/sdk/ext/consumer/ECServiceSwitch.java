/*
 * Decides per tenant whether eventual consistency is enabled, reading a JVM system property whose
 * name is built from the current tenant id.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 根据最终一致性租户开关，判断是否启用最终一致性
 */
@SdkInternal
public class ECServiceSwitch {

    private static final String MC_FINAL_CONSISTENCY_KEY = "consistency";
    private static final String NOT_ENABLE = "false";
    private static final String ENABLE = "true";

    public static boolean isOpened() {
        String tenantId = RequestContext.get().getTenantId();
        // For example, tenant id t1 gives the key t1_consistency, and a null tenant id gives
        // null_consistency.
        String key = new StringBuilder().append(tenantId).append("_").append(MC_FINAL_CONSISTENCY_KEY).toString();
        String enableFinalConsistency = System.getProperty(key);
        // 根据租户id获取property，未配置或配置为true时启用
        return StringUtils.isEmpty(enableFinalConsistency) || ENABLE.equals(enableFinalConsistency);
    }
}
