package kd.bos.kdtx.sdk.session.tcc;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ListenSession;
import kd.bos.kdtx.sdk.session.Session;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: TCC模式全局事务session工具类
 */
@SdkPublic
public class TCCGlobalSession {

    private static final Log logger = LogFactory.getLog(TCCGlobalSession.class);
    public static final String TCC_GLOBAL_MUST_IN_LOCAL_TX = "KdtxMonitorLog TCC Global must in local TX.";
    public static final String LOCAL_TX_IS_NOT_SUPPORTED = "KdtxMonitorLog local TX is NOT SUPPORTED";
    public static final String DIFFERENT_DTX_TYPE_FOUND = "KdtxMonitorLog different dtx type found";
    public static final String DIFFERENT_LOCAL_TXID_FOUND = "KdtxMonitorLog different local txid found";
    public static final String ROUTEKEY_IS_EMPTY = "KdtxMonitorLog local TX is null or writtenRouteKey is empty.";
    public static final String TCC_SESSION_TRY_ERROR = "KdtxMonitorLog tcc session try error.";

    /**
     * 开启tcc模式全局事务
     *
     * @param scenesCode 事务场景code
     * @param dbRoute    数据源路由，不填则默认当前方法内本地事务数据源
     * @param isReentrant true表示复用当前线程已有的TCCSession，false表示新建
     */
    public static void begin(String scenesCode, DBRoute dbRoute, boolean isReentrant) {

        // The session starts as null, so with isReentrant false a new session is always created,
        // even when one is already bound to the thread.
        TCCSession tccSession = null;
        if (isReentrant) {
            tccSession = TCCContext.getTCCSession();
        }
        // 没有可复用的会话时新建TCCSession
        if (tccSession == null) {
            // scenesCode is checked only when a new session is created; a reused session keeps its
            // own code, so an empty code passes on the reentrant path.
            AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(scenesCode),
                    "KdtxMonitorLog TCCGlobalSession begin error, scenesCode is empty",
                    new BeginDtxException(DtxErrorCodeConstants.TXCODE_EMPTY));
            tccSession = DtxFactory.createTCC(scenesCode);
            tccSession.setDbRoute(dbRoute);
            // New sessions default to asynchronous commit and rollback; setAsync changes both
            // together afterward.
            tccSession.setAsyncCommit(true);
            tccSession.setAsyncRollback(true);
        }
        // The thread binding happens only after begin returns, so if begin throws, the previously
        // bound session stays in TCCContext.
        tccSession.begin(isReentrant);
        TCCContext.setTCCSession(tccSession);
    }

    /**
     * 开启tcc模式全局事务
     *
     * @param scenesCode 事务场景code
     * @param dbRoute    数据源路由，不填则默认当前方法内本地事务数据源
     * @param sessionType 策略选择，组合事务or新建事务
     */
    @SdkInternal
    public static void begin(String scenesCode, DBRoute dbRoute, GlobalSessionType sessionType) {
        boolean isReentrant = false;
        // COMBINATION only suspends the current session while the request context is uncommitted.
        // Every path except REENTRANT, including a null sessionType, ends in a non-reentrant begin
        // that creates a new session.
        if (sessionType == GlobalSessionType.COMBINATION && (!KdtxRequestContext.get().isCommitted())) {
            // 获取原有session，并对之前的session进行挂起
            AbstractSession session = (AbstractSession)ListenSession.getCurrentSession();
            if (session != null) {
                session.suspend();
            }
        } else if (sessionType == GlobalSessionType.REENTRANT) {
            isReentrant = true;
        } else if (sessionType == GlobalSessionType.NEW_BUILD) {
            isReentrant = false;
        }
        begin(scenesCode, dbRoute, isReentrant);
    }

    /**
     * TCC阶段1 Try
     *
     * @param scenesCode 事务场景code，默认不填
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @param param TCC param
     * @param branchScenesCode TCC BranchScenesCode
     * @param dbRoute    数据源路由的dbRoute
     * @param bizIds    业务id
     * @throws TCCTryException
     */
    public static void Try(String scenesCode, String cloudId, String appId, String serviceName, Param param,
                           String branchScenesCode, DBRoute dbRoute, List<String> bizIds) throws TCCTryException {
        int dtxType = KdtxRequestContext.get().getDtxType();
        // Try must run inside a local transaction whose propagation is not NOT_SUPPORTED; the
        // local TCC table insert and the written route key come from that transaction.
        AssertUtils.assertTrueAndLog(TX.inTX(), TCC_GLOBAL_MUST_IN_LOCAL_TX,
                new TCCTryException(TCC_GLOBAL_MUST_IN_LOCAL_TX));
        AssertUtils.assertTrueAndLog(TX.getPropagation() != Propagation.NOT_SUPPORTED, LOCAL_TX_IS_NOT_SUPPORTED,
                new TCCTryException(LOCAL_TX_IS_NOT_SUPPORTED));
        // 调用KDTX上下文非onTryed方式下，需要判断调用方和被调用方是否在同一数据源的本地上下文中
        if (!KdtxRequestContext.get().isCommitted()) {
            AssertUtils.assertTrueAndLog(dtxType == DtxType.TCC.getCode(), DIFFERENT_DTX_TYPE_FOUND,
                    new TCCTryException(DIFFERENT_DTX_TYPE_FOUND));
            long localTxIdContext = KdtxRequestContext.get().getLocalTxId();
            // While the request context is uncommitted, the current local transaction id must
            // equal the one recorded in the context, so branches are not registered from a
            // different local transaction.
            AssertUtils.assertTrueAndLog(TX.__getTXContext().id() == localTxIdContext, DIFFERENT_LOCAL_TXID_FOUND,
                    new TCCTryException(DIFFERENT_LOCAL_TXID_FOUND));
        }
        TCCSession tccSession = TCCContext.getTCCSession();
        // 未调用begin，开发者没有在onTryed中指定TCCSession，则begin创建并设置线程绑定的TCCSession
        if (tccSession == null) {
            // This is an implicit begin with reuse disabled. If scenesCode is null here, the
            // empty-code assert in begin throws.
            begin(scenesCode, dbRoute, false);
            tccSession = TCCContext.getTCCSession();
        }
        // The route key written by the current local transaction wins over the session's dbRoute.
        // The dbRoute argument therefore matters only when this call creates the session and the
        // transaction has written no route key.
        DBRoute route = StringUtils.isNotEmpty(TX.getWrittenRouteKey()) ? DBRoute.of(TX.getWrittenRouteKey())
                : tccSession.getDbRoute();
        AssertUtils.assertTrueAndLog(route != null, ROUTEKEY_IS_EMPTY,
                new TCCTryException(ROUTEKEY_IS_EMPTY));
        // The chosen route is stored on the session, so later Try calls fall back to it.
        tccSession.setDbRoute(route);
        try {
            tccSession.Try(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
        } catch (Exception e) {
            logger.error(TCC_SESSION_TRY_ERROR, e);
            // Every failure, including checked exceptions, is logged and rethrown as
            // TCCTryException with the cause's message appended.
            throw new TCCTryException(TCC_SESSION_TRY_ERROR + e.getMessage(), e);
        }
    }

    /**
     * TCC阶段1 Try
     *
     * @param scenesCode 事务场景code，默认不填
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @param param TCC param
     * @param branchScenesCode TCC BranchScenesCode
     * @param dbRoute    数据源路由的dbRoute
     * @throws TCCTryException
     */
    public static void Try(String scenesCode, String cloudId, String appId, String serviceName, Param param,
                           String branchScenesCode, DBRoute dbRoute) throws TCCTryException {
        Try(scenesCode, cloudId, appId, serviceName, param, branchScenesCode, dbRoute, null);
    }

    /**
     * TCC阶段1 Try
     *
     * @param scenesCode 事务场景code
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @param param TCC param
     * @param branchScenesCode TCC BranchScenesCode
     * @throws TCCTryException
     */
    public static void Try(String scenesCode, String cloudId, String appId, String serviceName, Param param,
                           String branchScenesCode) throws TCCTryException {
        Try(scenesCode, cloudId, appId, serviceName, param, branchScenesCode, null);
    }

    /**
     * TCC阶段1 Try
     *
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @param param TCC param
     * @param branchScenesCode TCC BranchScenesCode
     * @throws TCCTryException
     */
    public static void Try(String cloudId, String appId, String serviceName, Param param, String branchScenesCode)
            throws TCCTryException {
        // This call passes no scenesCode, so it works only when a session is already bound;
        // otherwise the implicit begin fails its scenesCode check.
        Try(null, cloudId, appId, serviceName, param, branchScenesCode, null);
    }

    /**
     * TCC阶段1 Try
     *
     * @param scenesCode 事务场景code
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @throws TCCTryException
     */
    public static void Try(String scenesCode, String cloudId, String appId, String serviceName)
            throws TCCTryException {
        Try(scenesCode, cloudId, appId, serviceName, null, null, null);
    }

    /**
     * TCC阶段1 Try
     *
     * @param cloudId TCC subordinate clouds identify
     * @param appId TCC subordinate apps identify
     * @param serviceName TCC serviceName
     * @throws TCCTryException
     */
    public static void Try(String cloudId, String appId, String serviceName) throws TCCTryException {
        Try(cloudId, appId, serviceName, null, null);
    }

    /**
     * TCC下游Try结果回调设置
     *
     * @param appId   preparing app ID
     * @param dtxCallback callback for router notifying this app
     * @throws KdtxException
     */
    public static void setCallback(String appId, DTXCallback dtxCallback) {
        TCCSession tccSession = TCCContext.getTCCSession();
        // Unlike Try, this method never creates a session; it requires an earlier begin or Try on
        // this thread.
        if (tccSession == null) {
            throw new KdtxException("NOT IN TCC CONTEXT");
        }
        tccSession.setCallback(appId, dtxCallback);
    }

    /**
     * 获取hold锁
     *
     * @param businessIds 业务id列表
     */
    public static void lock(List<String> businessIds) {

        TCCSession session = TCCContext.getTCCSession();
        // lock does not create a session either.
        if (session == null) {
            String msg = "TCCSession from TCCContext is empty.";
            logger.error(msg);
            throw new KdtxException(msg);
        }
        session.lock(businessIds);
    }

    /**
     * 设置异步事务
     *
     * @throws KDException
     */
    public static void setAsync(boolean async) throws KDException {
        Session session = TCCContext.getTCCSession();
        AssertUtils.assertTrueAndLog(session != null, "TCCSession is null,please begin first.",
                new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY));
        TCCSession tccSession = (TCCSession)session;
        // Commit and rollback mode are always switched together.
        tccSession.setAsyncCommit(async);
        tccSession.setAsyncRollback(async);
    }
}
