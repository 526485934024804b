package kd.bos.kdtx.common.invoke.factory;

import java.util.List;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.TxInvoker;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * TX_COMMIT: confirms every unfinished branch of the current xid, in seq order, each with the
 * request context's branch id set to it. A branch that fails is marked COMMIT_FAILED with an
 * action log row and the others still run; the transaction ends COMMITTED when all succeeded and
 * COMMIT_FAILED otherwise, and the callback set for the xid gets the result. With the async flag
 * of DtxContext the work runs on a background thread.
 */
public class TxCommitInvoker extends TxInvoker {

    private static final Log log = LogFactory.getLog(TxCommitInvoker.class);

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        final String xid = currentXid();
        if (DtxContext.isAsyncCommit()) {
            // The xid is read here on the calling thread and captured by the task. Either way null
            // is returned; the outcome reaches the caller only through the callback and the stored
            // status.
            runAsync(xid, txTypeOf(xid), () -> commit(xid, TriggerType.NORMAL.getCode()));
        } else {
            commit(xid, TriggerType.NORMAL.getCode());
        }
        return null;
    }

    /**
     * Commits the transaction on the calling thread. Running it again (a manual retry, trigger
     * type MANUAL) confirms only the branches that have not committed yet. Returns whether every
     * branch committed.
     */
    public static boolean commit(String xid, int triggerType) {
        Integer txStatus = TxStore.getTxStatus(xid);
        // Refused once a rollback has started, before any row changes. A xid with no row (null
        // status) is let through.
        if (txStatus != null && (txStatus == GlobalTxStatus.ROLLBACKING.getCode() || txStatus == GlobalTxStatus.ROLLBACKED.getCode()
                || txStatus == GlobalTxStatus.ROLLBACK_FAILED.getCode())) {
            throw new KdtxException("transaction " + xid + " is rolled back, it can not commit");
        }
        // Allowed from PREPARING, and again from COMMITTING or COMMIT_FAILED for a retry. Any
        // other status leaves the row unchanged without an error.
        TxStore.updateTxStatus(xid, GlobalTxStatus.COMMITTING, GlobalTxStatus.PREPARING, GlobalTxStatus.COMMITTING, GlobalTxStatus.COMMIT_FAILED);
        // Opened before the branches run and closed below with the overall result.
        long logId = DBLogger.insertActionLog(xid, ActionType.TX_COMMIT, "", triggerType);

        // A TCC branch whose try did not succeed was never reserved: nothing to confirm.
        List<String> failures = forEachBranch(xid, branch -> {
            if (branch.getTxType() == DtxType.TCC.getCode() && !branch.isPrepared()) {
                // Only from PREPARING or PREPARE_FAILED, and the branch is not counted as a
                // failure.
                TxStore.updateBranchStatus(xid, branch.getBranchId(), BranchStatus.ROLLBACKED, null,
                        BranchStatus.PREPARING, BranchStatus.PREPARE_FAILED);
                return null;
            }
            return commitBranch(branch, triggerType);
        });

        // One failed branch makes the transaction COMMIT_FAILED. Branches that did commit stay
        // COMMITTED, and a retry skips them.
        boolean success = failures.isEmpty();
        GlobalTxStatus endStatus = success ? GlobalTxStatus.COMMITTED : GlobalTxStatus.COMMIT_FAILED;
        TxStore.updateTxStatus(xid, endStatus, GlobalTxStatus.COMMITTING, GlobalTxStatus.PREPARING, GlobalTxStatus.COMMIT_FAILED);
        // Example: 3 branches with 1 failing gives "1 branch(es) failed to commit" followed by
        // that branch's error line.
        String message = success ? "" : failures.size() + " branch(es) failed to commit\n" + String.join("\n", failures);
        DBLogger.updateActionLog(xid, "", logId, ActionType.TX_COMMIT, success ? DBLogger.RESULT_SUCCESS : DBLogger.RESULT_FAIL, message);
        // Runs after the end status is stored, on whichever thread ran the commit.
        callback(xid, buildResult(xid, endStatus.getCode(), success, message));
        return success;
    }

    /**
     * Confirms one branch; returns null on success, else the error text. A branch that has run
     * before (a retry) first has its children discarded, as it invokes them again.
     */
    private static String commitBranch(BranchRecord branch, int triggerType) {
        String xid = branch.getXid();
        String branchId = branch.getBranchId();
        // Any status but PREPARING means an earlier attempt ran. Children it registered become
        // DISCARD before they are invoked again.
        if (branch.getBranchStatus() != BranchStatus.PREPARING.getCode()) {
            TxStore.discardChildren(xid, branchId);
        }
        // A branch already COMMITTED is not in the from-list, so it is not moved back.
        TxStore.updateBranchStatus(xid, branchId, BranchStatus.COMMITTING, null,
                BranchStatus.PREPARING, BranchStatus.COMMITTING, BranchStatus.COMMIT_FAILED);
        long logId = DBLogger.insertActionLog(xid, ActionType.BRANCH_COMMIT, branchId, triggerType);
        try {
            Object response = BranchInvoker.commit(branch.toDtxParas());
            // Only a DtxResponse is stored, as JSON. Any other result passes null, which leaves
            // fresult unchanged.
            String result = response instanceof DtxResponse ? ((DtxResponse) response).toJsonString() : null;
            TxStore.updateBranchStatus(xid, branchId, BranchStatus.COMMITTED, result, BranchStatus.COMMITTING);
            DBLogger.updateActionLog(xid, branchId, logId, ActionType.BRANCH_COMMIT, DBLogger.RESULT_SUCCESS, "");
            return null;
        } catch (Exception e) {
            log.error("KdtxMonitorLog branch commit failed, xid=" + xid + ", branchId=" + branchId, e);
            TxStore.updateBranchStatus(xid, branchId, BranchStatus.COMMIT_FAILED, null, BranchStatus.COMMITTING);
            DBLogger.updateActionLog(xid, branchId, logId, ActionType.BRANCH_COMMIT, DBLogger.RESULT_FAIL,
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            // The summary gets only the root cause; the full stack trace went into the action log
            // row above.
            return rootMessage(e);
        }
    }
}
