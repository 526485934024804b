/*
 * Parks global transactions that must wait for a local database transaction and later replays
 * them. suspend saves the current session's settings in the wait-commit store under the current
 * local transaction id. It then clears the thread's transaction contexts. resume, called from the
 * ListenSession listeners, rebuilds one session per saved entry and commits it or rolls it back to
 * match the local outcome.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Stack;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ParentSession {

    private static final Log logger = LogFactory.getLog(ParentSession.class);

    /**
     * 只挂起信息，等待本地事务提交，再恢复
     */
    public void suspend(){
        // The cast means suspend works only on an AbstractSession instance; any other subclass
        // gets a ClassCastException.
        AbstractSession session = (AbstractSession)this;

        // 信息包装
        KdtxSuspendInfo suspendInfo = new KdtxSuspendInfo();
        suspendInfo.setDtxType(session.getDtxType().getCode());
        suspendInfo.setXid(KdtxRequestContext.get().getXid());
        suspendInfo.setScenesCode(session.getScenesCode());
        suspendInfo.setRouteKey(session.getDbRoute().getRouteKey());
        suspendInfo.setRunMqModel(session.isRunMqModel());
        suspendInfo.setAsyncCommit(session.isAsyncCommit());
        suspendInfo.setAsyncRollback(session.isAsyncRollback());

        // Entries are keyed by the local transaction id, so everything suspended inside one local
        // transaction is resumed together when that transaction ends.
        KdtxSuspendProxy.addWaitCommit(TX.__getTXContext().id(), suspendInfo);

        // remove session
        DtxContext.remove();
        TCCContext.remove();

        // These are the same flags cleanContext sets, so the request no longer shows an open,
        // uncommitted global transaction.
        KdtxRequestContext.get().setCommitted(true);
        KdtxRequestContext.get().setFirst(true);
    }

    /**
     * 恢复挂起的全局事务，按本地事务的结果提交或回滚
     */
    public void resume(Long dbTxId, TxActionType txActionType) throws Exception {

        // 该本地事务下挂起的信息
        Stack<KdtxSuspendInfo> waitCommitSet = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
        // A null stack means nothing was suspended under this id, and the method does nothing.
        if (waitCommitSet != null) {
            //倒序处理
            while (!waitCommitSet.empty()) {
                // Popping is last in, first out: if A and then B were suspended, B is finished
                // before A. An exception from any commit or rollback stops the loop and leaves the
                // later entries unprocessed.
                KdtxSuspendInfo kdtxSuspendInfo = waitCommitSet.pop();
                KdtxRequestContext.get().decrWaitCommitSize();

                // 内容复原
                int dtxType = kdtxSuspendInfo.getDtxType();
                String scenesCode = kdtxSuspendInfo.getScenesCode();
                DBRoute route = DBRoute.of(kdtxSuspendInfo.getRouteKey());
                boolean isMQ = kdtxSuspendInfo.isRunMqModel();
                // Commit and rollback each use the async flag saved for them.
                boolean asyncCommit = kdtxSuspendInfo.isAsyncCommit();
                boolean asyncRollback = kdtxSuspendInfo.isAsyncRollback();

                // Only EC and TCC codes are handled; an entry of any other type is popped and
                // dropped. The MQ flag is restored for EC sessions only.
                if (dtxType == DtxType.EC.getCode()) {
                    ECSession ecSession = DtxFactory.createEC(scenesCode);
                    ecSession.setDbRoute(route);
                    ecSession.setRunMqModel(isMQ);
                    if (txActionType == TxActionType.COMMIT) {
                        ecSession.commit(asyncCommit);
                    } else {
                        ecSession.rollback(asyncRollback);
                    }
                } else if (dtxType == DtxType.TCC.getCode()) {
                    TCCSession tccSession = DtxFactory.createTCC(scenesCode);
                    tccSession.setDbRoute(route);
                    if (txActionType == TxActionType.COMMIT) {
                        tccSession.commit(asyncCommit);
                    } else {
                        tccSession.rollback(asyncRollback);
                    }
                }
            }
        }

    }


}
