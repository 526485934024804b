package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.invoke.BranchInvoker;

/**
 * PREPARE: the try of the branch handed in (its xid and branch id, when missing, those of the
 * request context), through branch dispatch. A try that succeeds is recorded on the branch (which
 * stays PREPARING until the transaction ends), so only tried branches are cancelled on rollback; a
 * try that fails marks the branch PREPARE_FAILED and the error is passed on.
 */
public class BranchPrepareInvoker extends BranchInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        bindContext(dtxParas);
        try {
            prepare(dtxParas);
        } catch (Exception e) {
            // Only a branch still PREPARING moves to PREPARE_FAILED. The try's own error is
            // rethrown unchanged, not the status update's.
            TxStore.updateBranchStatus(dtxParas.getXid(), dtxParas.getBranchId(), BranchStatus.PREPARE_FAILED, null, BranchStatus.PREPARING);
            throw e;
        }
        // Reached only when the try returned normally. This flag, not the status, is what later
        // decides whether rollback cancels the branch.
        TxStore.markPrepared(dtxParas.getXid(), dtxParas.getBranchId());
        return null;
    }
}
