/*
 * Registers an eventual-consistency service with the global session tied to the current database
 * transaction. Every overload funnels into one of two full execute methods and fills in defaults:
 * the "scm" route when no dbRoute is given, a null bizId, and async false. Each full method needs
 * an open TX. It starts a global session for the scene on the chosen route only when none exists
 * yet, then registers the service. The extended method also tags the session with a business type,
 * the business info and the async flag.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.sdk.annotation.SdkInternal;

/**
 * 最终一致性事务注册服务助手
 */
@Deprecated
@SdkInternal
public class ECServiceHelper {

    /**
     * Route used by every overload that takes no dbRoute argument.
     */
    private static final String DB_ROUTE_KEY = "scm";

    /**
     * 默认scm库
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param) throws KDException{

        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param);

    }

    /**
     * The argument order differs from the target overload: businessInfo and bizId come before
     * param here and are reordered in the call.
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, List<String> businessInfo, String bizId, Param param) throws Exception{

        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo,  param, bizId);

    }

    /**
     * 自选库
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, Param param) throws KDException{

        // 传入null,兼容不传bizId情况
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, null);

    }

    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId) throws KDException{

        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param, bizId);

    }

    /**
     * Delegates with async false, so the session's async flag is set to false for registrations
     * made through this overload.
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, List<String> businessInfo, Param param, String bizId) throws Exception{

        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, businessInfo, param, bizId, false);
    }

    /**
     * 注册事务
     * @param scenesCode 场景编码
     * @param branchScenesCode 分场景编码
     * @param cloudId 事务体集群ID
     * @param appId 事务体应用ID
     * @param serviceName 事务体服务名
     * @param param 事务体服务参数
     * @param bizId   业务唯一ID
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, Param param, String bizId) throws KDException{

        // Registration outside a transaction is refused with an unchecked exception, before any
        // session state is touched.
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册", "ECServiceHelper_1", "bos-kdtx-sdk", new Object[0]));
        }

        // Only the first registration in a transaction begins the session. Later calls reuse it,
        // so their scenesCode and dbRoute are not used.
        if (!ECGlobalSession.isExistDtx()) {
            ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);

    }

    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, List<String> businessInfo, Param param, String bizId, boolean async) throws Exception{

        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册", "ECServiceHelper_1", "bos-kdtx-sdk", new Object[0]));
        }

        if (!ECGlobalSession.isExistDtx()) {
            ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
        }
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        // These setters run after register, so they modify the session that was just begun or
        // reused above.
        ECGlobalSession.setBusinessType("ECServiceHelperExt");
        ECGlobalSession.setBusinessInfo(businessInfo);
        ECGlobalSession.setAsync(async);

    }

}
