/*
 * Runs the TCC branch of a distributed transaction for the current request: Try registers a branch
 * and sends its try through the transaction manager, while doCommit and doRollback finish the
 * transaction at most once per xid. The static tccXids set is shared by every instance; Try adds
 * the request's xid, and commit or rollback act only if they remove it, so the first to remove it
 * wins and any later call does nothing. Request-scoped state lives in KdtxRequestContext and
 * DtxContext, which Try and lock set and then clear.
 */
package kd.bos.kdtx.sdk.session.tcc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.TccLocalTxDbHelper;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: TCC 模式的事务
 */
@SdkPublic
public class TCCSession extends AbstractSession {

    /**
     * Shared by all instances and threads, hence the synchronized wrapper; holds the xids that
     * have tried but not yet been committed or rolled back.
     */
    private static Set<String> tccXids = Collections.synchronizedSet(new HashSet<>());

    public TCCSession() {
        setDtxType(DtxType.TCC);
    }

    @Override
    protected void doRollback() throws Exception {
        String curDealXid = KdtxRequestContext.get().getXid();
        // Removing before rolling back means a second call for the same xid, or a call after
        // commit, gets false and skips txRollback.
        if (tccXids.remove(curDealXid)) {
            try {
                getTm().txRollback();
            } finally {
                // The xid is popped from the request context even when txRollback throws.
                KdtxRequestContext.popDealedTx(curDealXid);
            }
        }
    }

    @Override
    @SdkInternal
    protected void doCommit() throws Exception {
        String curDealXid = KdtxRequestContext.get().getXid();
        if (tccXids.remove(curDealXid)) {
            try {
                getTm().txCommit();
            } finally {
                KdtxRequestContext.popDealedTx(curDealXid);
                // Unlike rollback, commit also clears DtxContext once it is done.
                DtxContext.remove();
            }
        }
    }

    public void Try(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
                      List<String> bizIds) throws Exception {
        // Marks the request as inside an open transaction; the catch block sets committed and
        // first back to true if any step fails.
        KdtxRequestContext.get().setCommitted(false);
        DtxParas tccParas = new DtxParas();
        // Saved so the finally block restores the caller's branch id, whatever the branch calls
        // set in between.
        String parentBranchId = KdtxRequestContext.get().getBranchId();
        try {
            //设置初始变量
            doBegin();
            assertDtxExist();
            addCommitListener();
            String bizId = covert2Str(bizIds);
            tccParas.setAppId(appId);
            tccParas.setCloudId(cloudId);
            tccParas.setResource(serviceName);
            tccParas.setBizId(bizId);
            if (param != null) {
                tccParas.setParamType("");
                tccParas.setParam("");
                tccParas.setParasBytes(JsonUtils.serialization(param));
            }
            DtxContext.setTxCode(getScenesCode());
            DtxContext.setBranchCode(branchScenesCode);
            //同一xid首次Try且在本地事务中时，向TCC本地表插入数据
            if (tccXids.add(KdtxRequestContext.get().getXid()) && TX.inTX()) {
                TccLocalTxDbHelper.insertTCCTable(KdtxRequestContext.get().getXid(), dbRoute);
            }
            //请求mtc注册
            getTm().branchRegister(tccParas);
            // 注册后重新设置序列化的参数
            if (param != null) {
                tccParas.setParasBytes(JsonUtils.serialization(param));
            }
            getTm().branchTry(tccParas);
        } catch (Exception e) {
            KdtxRequestContext.get().setCommitted(true);
            KdtxRequestContext.get().setFirst(true);
            ExceptionLogger.error(TCCSession.class, "KdtxMonitorLog prepare fail paras: " + JSONUtils.toString(
                    tccParas) + " branchId: " + KdtxRequestContext.get().getBranchId(), e);
            // Rethrown unchanged after logging; TCCGlobalSession.Try wraps it in a
            // TCCTryException.
            throw e;
        } finally {
            KdtxRequestContext.get().setBranchId(parentBranchId);
            DtxContext.remove();
        }
    }

    public void Try(String cloudId, String appId, String serviceName, Param param,
            String branchScenesCode) throws Exception {
        Try(cloudId, appId, serviceName, param, branchScenesCode, null);
    }

    public void Try(String cloudId, String appId, String serviceName, Param param) throws Exception {
        Try(cloudId, appId, serviceName, param, null);
    }

    public void Try(String cloudId, String appId, String serviceName, String branchScenesCode)
            throws Exception {
        Try(cloudId, appId, serviceName, null, branchScenesCode);
    }

    public void Try(String cloudId, String appId, String serviceName) throws Exception {
        Try(cloudId, appId, serviceName, null, null);
    }

    /**
     * 加锁
     * @param businessIds 加锁key
     */
    public void lock(List<String> businessIds) throws KdtxException {

        // A null or empty list fails before any context is set.
        if (CollectionUtils.isEmpty(businessIds)) {
            throw new KdtxException("TCC: param businessIds can not be null or empty");
        }
        DtxContext.setBusinessIds(businessIds);

        // With no xid the ids stay in DtxContext and the method returns without calling the
        // manager or clearing the context.
        if (!StringUtils.isNotEmpty(KdtxRequestContext.get().getXid())) {
            return;
        }

        try {
            getTm().setBusinessInfo();
        } catch (Exception e) {
            throw new KdtxException("setBusinessInfo error:", e);
        } finally {
            // Cleared whether setBusinessInfo succeeds or throws.
            DtxContext.remove();
        }

    }

}
