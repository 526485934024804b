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
import kd.bos.kdtx.common.invoke.TxInvoker;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * TX_ROLLBACK: ends every unfinished branch of the current xid. A TCC branch whose try succeeded
 * is cancelled through branch dispatch, with the request context's branch id set to it; any other
 * branch (an EC branch, or a TCC branch never tried) did nothing yet and just ends ROLLBACKED. A
 * cancel that fails marks its branch ROLLBACK_FAILED with an action log row and the others still
 * run; the transaction ends ROLLBACKED, or ROLLBACK_FAILED, and the callback set for the xid gets
 * the result. With the async flag of DtxContext the work runs on a background thread.
 */
public class TxRollbackInvoker extends TxInvoker {

    private static final Log log = LogFactory.getLog(TxRollbackInvoker.class);

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        final String xid = currentXid();
        if (DtxContext.isAsyncRollback()) {
            // The xid is read here on the calling thread and captured by the task. Either way null
            // is returned; the outcome reaches the caller only through the callback and the stored
            // status.
            runAsync(xid, txTypeOf(xid), () -> rollback(xid, TriggerType.NORMAL.getCode()));
        } else {
            rollback(xid, TriggerType.NORMAL.getCode());
        }
        return null;
    }

    /**
     * Rolls the transaction back on the calling thread. Returns whether every branch rolled back.
     */
    public static boolean rollback(String xid, int triggerType) {
        Integer txStatus = TxStore.getTxStatus(xid);
        // Refused once a commit has started. A xid with no row (null status) is let through.
        if (txStatus != null && (txStatus == GlobalTxStatus.COMMITTING.getCode() || txStatus == GlobalTxStatus.COMMITTED.getCode()
                || txStatus == GlobalTxStatus.COMMIT_FAILED.getCode())) {
            throw new KdtxException("transaction " + xid + " is committing or committed, it can not roll back");
        }
        // A retry is allowed from ROLLBACKING or ROLLBACK_FAILED as well as from PREPARING.
        TxStore.updateTxStatus(xid, GlobalTxStatus.ROLLBACKING, GlobalTxStatus.PREPARING, GlobalTxStatus.ROLLBACKING, GlobalTxStatus.ROLLBACK_FAILED);
        long logId = DBLogger.insertActionLog(xid, ActionType.TX_ROLLBACK, "", triggerType);

        // Only a TCC branch whose try succeeded has something to cancel.
        List<String> failures = forEachBranch(xid, branch -> {
            if (branch.getTxType() != DtxType.TCC.getCode() || !branch.isPrepared()) {
                // EC branches and untried TCC branches end ROLLBACKED without any dispatch call,
                // from any unfinished status.
                TxStore.updateBranchStatus(xid, branch.getBranchId(), BranchStatus.ROLLBACKED, null,
                        BranchStatus.PREPARING, BranchStatus.PREPARE_FAILED, BranchStatus.ROLLBACKING, BranchStatus.ROLLBACK_FAILED);
                return null;
            }
            return cancelBranch(branch, triggerType);
        });

        // One failed cancel makes the whole transaction ROLLBACK_FAILED. Cancelled branches stay
        // ROLLBACKED and are not cancelled again on a retry.
        boolean success = failures.isEmpty();
        GlobalTxStatus endStatus = success ? GlobalTxStatus.ROLLBACKED : GlobalTxStatus.ROLLBACK_FAILED;
        TxStore.updateTxStatus(xid, endStatus, GlobalTxStatus.ROLLBACKING, GlobalTxStatus.PREPARING, GlobalTxStatus.ROLLBACK_FAILED);
        // Example: 4 branches with 2 failing gives "2 branch(es) failed to roll back" followed by
        // two error lines.
        String message = success ? "" : failures.size() + " branch(es) failed to roll back\n" + String.join("\n", failures);
        DBLogger.updateActionLog(xid, "", logId, ActionType.TX_ROLLBACK, success ? DBLogger.RESULT_SUCCESS : DBLogger.RESULT_FAIL, message);
        // Runs after the end status is stored, on whichever thread ran the rollback.
        callback(xid, buildResult(xid, endStatus.getCode(), success, message));
        return success;
    }

    /**
     * Cancels one tried TCC branch; returns null on success, else the error text.
     */
    private static String cancelBranch(BranchRecord branch, int triggerType) {
        String xid = branch.getXid();
        String branchId = branch.getBranchId();
        // PREPARING on a first attempt, ROLLBACKING or ROLLBACK_FAILED on a retry. A branch
        // already ROLLBACKED is not moved back.
        TxStore.updateBranchStatus(xid, branchId, BranchStatus.ROLLBACKING, null,
                BranchStatus.PREPARING, BranchStatus.ROLLBACKING, BranchStatus.ROLLBACK_FAILED);
        long logId = DBLogger.insertActionLog(xid, ActionType.BRANCH_ROLLBACK, branchId, triggerType);
        try {
            // The cancel's return value is not stored, unlike the confirm's response.
            BranchInvoker.rollback(branch.toDtxParas());
            TxStore.updateBranchStatus(xid, branchId, BranchStatus.ROLLBACKED, null, BranchStatus.ROLLBACKING);
            DBLogger.updateActionLog(xid, branchId, logId, ActionType.BRANCH_ROLLBACK, DBLogger.RESULT_SUCCESS, "");
            return null;
        } catch (Exception e) {
            log.error("KdtxMonitorLog branch rollback failed, xid=" + xid + ", branchId=" + branchId, e);
            TxStore.updateBranchStatus(xid, branchId, BranchStatus.ROLLBACK_FAILED, null, BranchStatus.ROLLBACKING);
            DBLogger.updateActionLog(xid, branchId, logId, ActionType.BRANCH_ROLLBACK, DBLogger.RESULT_FAIL,
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            // The summary gets only the root cause; the full stack trace went into the action log
            // row above.
            return rootMessage(e);
        }
    }
}
