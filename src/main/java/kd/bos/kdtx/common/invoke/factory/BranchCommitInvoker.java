package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;

/**
 * BRANCH_COMMIT: the confirm of one branch (a cascaded child), through branch dispatch, with the
 * request context's branch id being that branch. Returns the branch's DtxResponse (or null). The
 * caller keeps the branch row's status.
 */
public class BranchCommitInvoker extends BranchInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        if (dtxParas == null) {
            throw new KdtxException("branch parameters can not be null");
        }
        // Bound before the confirm, so the dispatched call runs with this branch's ids on the
        // request context.
        bindContext(dtxParas);
        return commit(dtxParas);
    }
}
