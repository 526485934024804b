/*
 * Builds a BranchParam through its builder, passing each argument to the builder setter with the
 * same name, then returns the built object.
 */
package kd.bos.kdtx.sdk.util;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.entity.BranchParam;

public class ECUtil {
    public static BranchParam createBranchDtxParam(String serviceName, String cloudId, String appId, CommonParam param, String bizId) {
        return new BranchParam.BranchParamBuilder()
                .serviceName(serviceName)
                .appId(appId)
                .cloudId(cloudId)
                .bizId(bizId)
                .param(param)
                .build();
    }
}
