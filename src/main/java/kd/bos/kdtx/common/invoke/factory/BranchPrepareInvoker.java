package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;

/**
 * PREPARE: the try of the branch the request context names, through branch dispatch. A try that
 * succeeds is recorded on the branch (which stays PREPARING until the transaction ends), so only
 * tried branches are cancelled on rollback; a try that fails marks the branch PREPARE_FAILED and
 * the error is passed on.
 */
public class BranchPrepareInvoker extends BranchInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        DtxParas branch = dtxParas != null ? dtxParas : new DtxParas();
        bindContext(branch);
        if (dtxParas == null) {
            BranchRecord record = TxStore.getBranch(branch.getXid(), branch.getBranchId());
            if (record == null) {
                throw new KdtxException("branch not registered, xid=" + branch.getXid() + ", branchId=" + branch.getBranchId());
            }
            branch = record.toDtxParas();
        }
        try {
            prepare(branch);
        } catch (Exception e) {
            TxStore.updateBranchStatus(branch.getXid(), branch.getBranchId(), BranchStatus.PREPARE_FAILED, null, BranchStatus.PREPARING);
            throw e;
        }
        TxStore.markPrepared(branch.getXid(), branch.getBranchId());
        return null;
    }
}
