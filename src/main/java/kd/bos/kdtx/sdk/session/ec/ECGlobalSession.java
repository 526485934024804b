/*
 * Static entry point for EC-type distributed transactions bound to the current thread. A caller
 * begins a session, which is stored in DtxContext. It then configures that session with async
 * flags, process mode or a callback, and registers remote branches; each of these calls throws
 * when no session exists. Failures in begin and register are logged and raise the error flag, and
 * the deprecated end uses that flag to choose rollback over commit. The COMBINATION variant of
 * begin first suspends the session that ListenSession bound to this thread, so its global
 * transaction is finished when the local transaction ends.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.exception.ExceptionUtil;
import kd.bos.kdtx.sdk.exception.NoLocalTxException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ListenSession;
import kd.bos.kdtx.sdk.session.Session;
import kd.bos.kdtx.sdk.tm.TransactionManagerHolder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * ec的事务session
 */
@SdkPublic
public final  class ECGlobalSession {

    private static final Log log = LogFactory.getLog(ECGlobalSession.class);

    /**
     * 开始事务
     *  @param scenesCode
     * @param dbRoute
     */
    public static void begin(String scenesCode, DBRoute dbRoute, boolean isReentrant) throws KDException{
        // With isReentrant set, the session already stored for this thread is reused, and a new
        // one is created only when none exists; without it a new session is always created.
        ECSession session = null;
        if (isReentrant) {
            session = (ECSession)DtxContext.getDtxSession();
        }
        // The scenes code is checked only when a session is created, so a reentrant call that
        // finds a stored session accepts an empty code.
        if (session == null ) {
            // 校验场景编码
            AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(scenesCode),
                    "KdtxMonitorLog ECGlobalSession begin error, scenesCode is empty",
                    new BeginDtxException(DtxErrorCodeConstants.TXCODE_EMPTY));

            // 创建ec类型的session
            session = DtxFactory.createEC(scenesCode);
            session.setDbRoute(dbRoute);
        }

        try {
            // On failure the error flag and message are set before the wrapped exception is
            // thrown, and the session is not stored in DtxContext.
            session.begin(isReentrant);
        } catch (Exception e) {
            String errorMessage = "KdtxMonitorLog ECGlobalSession begin error.";
            error(errorMessage, e);
            throw ExceptionUtil.wrapBeginExcpetion(e);
        }

        DtxContext.setDtxSession(session);
    }

    /**
     * 开始事务
     *
     * @param scenesCode
     */
    public static void begin(String scenesCode, DBRoute dbRoute) throws KDException{
        begin(scenesCode, dbRoute, false);
    }

    /**
     * 开始事务
     *
     * @param scenesCode
     */
    public static void begin(String scenesCode) throws KDException{
        // Passes a null route and is never reentrant.
        begin(scenesCode, null, false);
    }

    /**
     * 对外设计，更直观的解释请求使用的事务类型
     * @param scenesCode
     * @param dbRoute
     * @param globalSessionType
     */
    @SdkInternal
    public static void begin(String scenesCode, DBRoute dbRoute, GlobalSessionType globalSessionType){
        // REENTRANT gives true; NEW_BUILD, null and COMBINATION give false. COMBINATION differs
        // only when the request context is uncommitted: the thread's listened session is then
        // suspended before the new one begins, so the suspended one completes later through the
        // local-transaction listener.
        boolean isReentrant = false;
        if (globalSessionType == GlobalSessionType.COMBINATION && !KdtxRequestContext.get().isCommitted()) {
            // 当已经被提交，那么就是新事务
            // 当未被提交，那么就是组合事务
            AbstractSession currentSession = (AbstractSession) ListenSession.getCurrentSession();
            if (null != currentSession) {
                // 当前分支事务挂起
                currentSession.suspend();
            }
            isReentrant = false;
        } else if (globalSessionType == GlobalSessionType.REENTRANT) {
            isReentrant = true;
        } else if(globalSessionType == GlobalSessionType.NEW_BUILD){
            isReentrant = false;
        }
        begin(scenesCode, dbRoute, isReentrant);
    }

    /**
     * 针对propagation的兼容处理
     * @param scenesCode
     * @param dbRoute
     * @param propagation
     */
    @Deprecated
    @SdkInternal
    public static void begin(String scenesCode, DBRoute dbRoute, Propagation propagation){
        // The propagation argument is ignored; every call behaves as COMBINATION.
        begin(scenesCode, dbRoute , GlobalSessionType.COMBINATION);
    }

    /**
     * 提交当前本地事务
     *
     */
    public static void txCommit() throws KDException{
        // Throws NoLocalTxException when no local transaction is active, before TXHandle.get() is
        // reached.
        assertExistLocalTx();

        TXHandle.get().commit();
    }

    /**
     * 设置ECSession对应的提交回滚模式 同步/异步
     *
     * @param async
     * @throws KDException
     */
    public static void setAsync(boolean async) throws KDException{
        // Commit and rollback modes get the same value; setProcessMode changes the commit mode and
        // MQ model without touching rollback.
        Session session = DtxContext.getDtxSession();
        if (session == null) {
            throw new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        ECSession ecSession = (ECSession)session;
        ecSession.setAsyncCommit(async);
        ecSession.setAsyncRollback(async);
    }

    /**
     * 设置提交、回滚过程分别是有多线程放到线程池去处理，还是有一个后台线程顺序处理
     *
     * @param waitAllDone
     * @param oneByOne
     * @throws KDException
     */
    public static void setProcessMode(boolean waitAllDone, boolean oneByOne) throws KDException {
        Session session = DtxContext.getDtxSession();
        // This check throws DtxSdkException, not the RegisterDtxException the other session checks
        // use, which matters to callers catching a specific type.
        if (session == null) {
            throw new DtxSdkException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        // waitAllDone true gives synchronous commit and no MQ, whatever oneByOne is. waitAllDone
        // false with oneByOne true gives asynchronous commit without MQ. Both false gives
        // asynchronous commit with MQ. The rollback mode is left unchanged.
        boolean asyncCommit = false; // 默认同步
        boolean runMqModel = false;
        if (!waitAllDone) {
            // 无需等待则设置异步
            asyncCommit = true;
            runMqModel = !oneByOne;
        }
        ECSession ecSession = (ECSession) session;
        ecSession.setAsyncCommit(asyncCommit);
        ecSession.setRunMqModel(runMqModel);
    }

    /**
     * 提交给远程的信息，cloudId和appId用于确定远程系统，serviceName标识远程系统的协调操作，params标识远程任务的执行参数，
     * branchScenesCode标识远程系统下用户自定义的事务编码code
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param branchScenesCode
     * @param bizIds
     * @throws KDException
     */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) throws KDException{

        Session session = DtxContext.getDtxSession();
        if (session == null) {
            throw new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        ECSession ecSession = (ECSession)session;

        try {

            // A failure here sets the error flag, so a later end rolls back instead of committing.
            ecSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
        } catch (Exception e) {
            String errorMessage = "ECGlobalSession register error.";
            error(errorMessage, e);
            throw ExceptionUtil.wrapRegisterExcpetion(e);
        }
    }

    /**
     * 提交给远程的信息，cloudId和appId用于确定远程系统，serviceName标识远程系统的协调操作，params标识远程任务的执行参数，
     * branchScenesCode标识远程系统下用户自定义的事务编码code，bizId由接入系统自定义，用与定位特定业务
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param branchScenesCode
     * @param bizId
     * @throws KDException
     */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) throws KDException{
        List<String> bizIds = null;
        // A null or empty bizId becomes a null list, not a list holding an empty string; the
        // shorter overloads rely on this by passing an empty string.
        if (StringUtils.isNotEmpty(bizId)) {
            bizIds = new ArrayList<>(1);
            bizIds.add(bizId);
        }
        register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
    }

    /**
     * 给远程系统配置的注册实现一般只需要三个配置
     *
     * cloudId和appId用于确定远程系统，serviceName标识远程系统的协调操作
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @throws KDException
     */
    public static void register(String cloudId, String appId, String serviceName) throws KDException{
        register(cloudId, appId, serviceName, null, null, "");
    }

    /**
     * 增加主动传入参数
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @throws KDException
     */
    public static void register(String cloudId, String appId, String serviceName, Param param) throws KDException{
        register(cloudId, appId, serviceName, param, null, "");
    }

    /**
     * 增加主动传入分支事务的code
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param branchScenesCode
     * @throws KDException
     */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode) throws KDException{
        register(cloudId, appId, serviceName, param, branchScenesCode, "");
    }

    /**
     * 结束事务
     */
    @Deprecated @SdkDeprecated @SdkInternal
    public static void end(boolean asyncEnd) {
        try {
            // If no session is stored, the null cast leads to a NullPointerException that is
            // caught and only logged; the finally block clears DtxContext in every case.
            Session session = DtxContext.getDtxSession();
            ECSession ecSession = (ECSession)session;
            // 当在事务中抛出的异常，可以主动setError自行提交或回滚任务
            if(DtxContext.isError()) {
                ecSession.rollback(asyncEnd);
            } else {
                ecSession.commit(asyncEnd);
            }
        } catch (Exception e) {
            // 监听器可能已经处理过gtx，这里只记录日志，不抛出
            log.warn("commit/rollback异常，可能是本地事务监听器已处理。", e);
        } finally {
            DtxContext.remove();
        }
    }

    /**
     * 结束事务
     */
    @Deprecated @SdkDeprecated @SdkInternal
    public static void end() {
        // Defaults to asynchronous commit or rollback.
        end(true);
    }

    /**
     * 主动标识出现自定义项目性的异常
     */
    @SdkDeprecated @SdkInternal
    public static void setGlobalError(String msg) {
        // Neither throws nor touches the session; it only records the message and sets the flag,
        // so setGlobalError followed by end() rolls back.
        error(msg, null);
    }

    private static void error(String errorMessage, Exception e) {
        // The exception is logged only when one is given, and the message is stored only when
        // non-empty, but the error flag is set on every call.
        if (null != e) {
            ExceptionLogger.error(ECGlobalSession.class, errorMessage, e);
        }

        if (!StringUtils.isEmpty(errorMessage)) {
            DtxContext.setErrorMessage(errorMessage);
        }
        DtxContext.setError(true);
    }

    /**
     *  设置 业务类型Code
     *
     * @param businessType
     */
    public static void setBusinessType(String businessType) throws KdtxException {
        // Null, empty and the reserved value used internally to mark branches are all rejected.
        if (StringUtils.isEmpty(businessType)) {
            throw new KdtxException("ECGlobalSession: param businessType can not be null or empty");
        }
        // 此值为内部对分支的判断标识，不允许业务使用
        if("kdtx-branch-bizId".equals(businessType)){
            throw new KdtxException("ECGlobalSession: param businessType can not be [kdtx-branch-bizId],this only for inner system");
        }
        kd.bos.kdtx.common.context.DtxContext.setBusinessType(businessType);
    }

    /**
     * 设置 业务关联信息
     *
     * @param businessIds
     */
    public static void setBusinessInfo(List<String> businessIds) throws KdtxException {
        if (CollectionUtils.isEmpty(businessIds)) {
            throw new KdtxException("ECGlobalSession: param businessIds can not be null or empty");
        }

        // A business type must already be set in the common DtxContext, otherwise the ids are
        // refused.
        if(!kd.bos.kdtx.common.context.DtxContext.isSetBusinessType()){
            throw new KdtxException("businessType should be setted before set businessInfo or setted in sceneInfo list page");
        }
        // The ids are always stored in the context. They are passed to the transaction manager
        // only while a global transaction is open, meaning an xid exists and the request is not
        // yet committed.
        kd.bos.kdtx.common.context.DtxContext.setBusinessIds(businessIds);

        // 存在未提交的全局事务时，同步业务关联信息
        if(StringUtils.isNotEmpty(KdtxRequestContext.get().getXid()) && !KdtxRequestContext.get().isCommitted()) {
            try {
                TransactionManagerHolder.get().setBusinessInfo();
            } catch (Exception e) {
                throw new KdtxException("set businessInfo fail", e);
            }
        }
    }

    public static void setCallback(String appId, DTXCallback dtxCallback)  {
        Session session = DtxContext.getDtxSession();
        // Unlike setAsync and register, this logs before throwing.
        if (session == null) {
            ExceptionLogger.error(ECGlobalSession.class, "KdtxMonitorLog ECGlobalSession register session is null");
            throw new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        ECSession ecSession = (ECSession)session;

        ecSession.setCallback(appId, dtxCallback);
    }

    public static boolean isExistDtx() {
        // Reports false only when no session is stored for this thread; it never begins one.
        boolean exist = true;

        try {
            assertSessionExist();
        } catch (RegisterDtxException e) {

            exist = false;
        }

        return  exist;
    }

    private static ECSession assertSessionExist() throws KdtxException{
        Session session = DtxContext.getDtxSession();
        if (session == null) {
            throw new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        return (ECSession)session;
    }

    private static void assertExistLocalTx() throws NoLocalTxException {
        if (!TX.inTX()) {
            String message = "no local tx error.";
            log.error(message);
            throw new NoLocalTxException(message);
        }
    }
}
