/*
 * Pairs a local TXHandle with an ECSession that is begun in the constructor, for use in
 * try-with-resources. The constructor creates the session from the scene code, applies the async
 * and MQ flags and the optional route, then begins; on failure it closes the local transaction and
 * rethrows as BeginDtxException. close and markRollback act on the local handle alone, while
 * register, business info and callback calls are forwarded to the session.
 */
package kd.bos.kdtx.sdk.session;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;

public class DTXHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog(DTXHandle.class);

    private TXHandle txHandle;

    private ECSession session;

    /**
     * Package-private, so handles are made through DTX.requiresNew.
     */
    DTXHandle(TXHandle txHandle, String scenesCode, boolean isAsync, boolean runMqModel, DBRoute dbRoute) {
        this.txHandle = txHandle;
        session = DtxFactory.createEC(scenesCode);
        // One flag drives both commit and rollback mode.
        session.setAsyncCommit(isAsync);
        session.setAsyncRollback(isAsync);
        session.setRunMqModel(runMqModel);
        // A null route leaves the session's route unset rather than overwriting it.
        if (dbRoute != null) {
            session.setDbRoute(dbRoute);
        }
        try {
            session.begin();
        } catch (Exception e) {
            ExceptionLogger.error(DTXHandle.class, "KdtxMonitorLog Kdtx begin error", e);
            // The caller never gets this handle, so the local transaction opened for it ends here.
            txHandle.close();
            // A BeginDtxException is rethrown as is; anything else is wrapped, keeping its message
            // and cause.
            if (e instanceof BeginDtxException) {
                throw (BeginDtxException)e;
            } else {
                throw new BeginDtxException(e.getMessage(), e);
            }
        }
    }

    /**
     * 关闭事务句柄
     */
    @Override
    public void close() {
        // Closes only the local transaction; nothing here calls commit or rollback on the session.
        txHandle.close();
    }

    /**
     * 标记回滚
     */
    public void markRollback() {
        txHandle.markRollback();
    }

    public TXHandle getTxHandle() {
        return this.txHandle;
    }

    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
        String bizId) {
        session.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
        List<String> bizIds) {
        session.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
    }

    public void register(String cloudId, String appId, String serviceName) {
        // The shorter overloads pass null for missing parameter and branch scene code, and an
        // empty string as the business id.
        session.register(cloudId, appId, serviceName, null, null, "");
    }

    public void register(String cloudId, String appId, String serviceName, Param param) {
        session.register(cloudId, appId, serviceName, param, null, "");
    }

    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode) {
        session.register(cloudId, appId, serviceName, param, branchScenesCode, "");
    }

    /**
     * 设置业务类型
     */
    @SdkDeprecated
    @SdkInternal
    public void setBusinessType(String businessType) throws KdtxException {
        session.setBusinessType(businessType);
    }

    public void setBusinessInfo(List<String> businessIds) throws KdtxException {
        // Passed straight to the session, which is already begun by this point.
        session.setBusinessInfo(businessIds);
    }

    /**
     * 设置回调函数
     */
    public void setCallback(String appId, DTXCallback dtxCallback) {
        session.setCallback(appId, dtxCallback);
    }
}
