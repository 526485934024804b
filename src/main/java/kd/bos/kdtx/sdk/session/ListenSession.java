/*
 * Ties a distributed-transaction session to the surrounding local database transaction, so that
 * the global transaction is finished only after the local one ends. addCommitListener binds the
 * session to the current thread and registers a listener for the local transaction id. When that
 * transaction commits or rolls back, the listener opens a new transaction and finishes the
 * thread's current session. It then resumes the global transactions suspended under that id.
 * cleanContext always runs afterwards to clear the shared id set, the thread-local session and the
 * thread's transaction contexts.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ListenSession extends ParentSession {

    private static final Log logger = LogFactory.getLog(ListenSession.class);

    /**
     * 记录有哪些本地事务注册了监听器
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();

    /**
     * Holds the session most recently bound on this thread; the listener methods finish this one,
     * which need not be the instance that registered the listener.
     */
    private static ThreadLocal<ListenSession> curSession = new ThreadLocal<>();

    /**
     *  注册本地事务提交监听
     */
    protected void addCommitListener() {
        // 绑定当前线程的session
        if (curSession.get() != this) {
            curSession.set(this);
        }

        // Outside a local transaction only the thread binding happens and no listener is
        // registered.
        if (TX.inTX()) {
            long dbTxId = TX.__getTXContext().id();
            // 本地事务与中心事务关联
            KdtxRequestContext.get().bindLocalTx(dbTxId);
            // 相同db事务只注册一次监听
            if (dbTxIds.add(dbTxId)) {
                // The static id set is shared by all threads and keeps an id until cleanContext
                // removes it; two sessions begun in local transaction 42 therefore register one
                // listener.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        ListenSession.this.onCommitted(dbTxId);
                    }

                    @Override
                    public void onRollbacked() {
                        ListenSession.this.onRollbacked(dbTxId);
                    }
                });
            }
        }
    }

    private void onCommitted(long dbTxId) {
        // 在新事务中执行全局事务的提交，事务随try块结束而关闭
        try (TXHandle x = TX.requiresNew()) {
            // The new transaction keeps the global commit's own database work apart from the local
            // transaction that just ended; on failure, markRollback undoes only that work.
            try {
                // The session comes from the thread-local, not from the listener's owner; if none
                // is bound, only the suspended global transactions are resumed.
                ListenSession session = getCurrentSession();
                if (null != session){
                    AbstractSession abstractSession = (AbstractSession)session;
                    boolean isAsyncCommit = abstractSession.isAsyncCommit();
                    abstractSession.commit(isAsyncCommit);
                }
                // 恢复挂起的全局事务并提交
                resume(dbTxId, TxActionType.COMMIT);
            } catch (Exception e) {
                x.markRollback();
                // 后台定时任务会触发一致性保障
                logger.error("KdtxMonitorLog onCommitted error,will retry in background", e);
            } finally {
                cleanContext(dbTxId);
            }
        }
    }

    private void onRollbacked(long dbTxId) {
        // 在新事务中执行全局事务的回滚，事务随try块结束而关闭
        try (TXHandle x = TX.requiresNew()) {
            try {
                ListenSession session = getCurrentSession();
                if (null != session){
                    AbstractSession abstractSession = (AbstractSession) session;
                    boolean isAsyncRollback = abstractSession.isAsyncRollback();
                    abstractSession.rollback(isAsyncRollback);
                }
                resume(dbTxId, TxActionType.ROLLBACK);
            } catch (Exception e) {
                x.markRollback();
                // 后台定时任务会触发一致性保障
                logger.error("KdtxMonitorLog onRollbacked error,will retry in background", e);
            } finally {
                cleanContext(dbTxId);
            }
        }
    }

    public static ListenSession getCurrentSession() {
        return curSession.get();
    }

    /**
     * 清除当前线程的分布式事务上下文及该本地事务的挂起信息
     */
    private void cleanContext(long dbTxId) {
        // Marking the context committed makes a later COMBINATION begin in ECGlobalSession skip
        // suspending, since that branch needs an uncommitted context.
        KdtxRequestContext.get().setCommitted(true);
        KdtxRequestContext.get().setFirst(true);
        DtxContext.remove();
        kd.bos.kdtx.common.context.DtxContext.remove();
        TCCContext.remove();// 清除中心上下文
        curSession.remove();
        dbTxIds.remove(dbTxId);
        // 清除该本地事务的挂起信息
        Stack<KdtxSuspendInfo> waitCommitSet = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
        // Entries still returned here are ones resume did not reach, for example after an earlier
        // commit threw; each is popped and its xid released without being committed or rolled
        // back.
        if (waitCommitSet != null) {
            //倒序处理
            while (!waitCommitSet.empty()) {
                KdtxSuspendInfo kdtxSuspendInfo = waitCommitSet.pop();
                KdtxRequestContext.get().decrWaitCommitSize();
                // 完成本地事务提交后，也把中心事务释放掉
                String waitCommitXid = kdtxSuspendInfo.getXid();
                KdtxRequestContext.popDealedTx(waitCommitXid);
            }
        }
        KdtxSuspendProxy.cleanWaitCommit(dbTxId);
    }


}
