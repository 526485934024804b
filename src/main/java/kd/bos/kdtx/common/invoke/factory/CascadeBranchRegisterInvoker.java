package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.util.StringUtils;

/**
 * CASCADE_BRANCH_REGISTER: like BRANCH_REGISTER, for a child branch registered while its parent
 * branch runs. The row names the parent branch and the child seq; the new branch id stays on the
 * request context, where CascadeInvokeManager reads it back.
 */
public class CascadeBranchRegisterInvoker extends BranchRegisterInvoker {

    /**
     * Unlike the root case, the caller's parent id and child seq are kept and only checked. A
     * missing one fails the registration before any row is written.
     */
    @Override
    protected void prepareLink(DtxParas dtxParas) {
        if (StringUtils.isEmpty(dtxParas.getParentBranchId())) {
            throw new KdtxException(DtxErrorCodeConstants.INVOKE_CASCADE_PARENTBRANCHID_EMPTY);
        }
        if (dtxParas.getCascadeSeq() == null) {
            throw new KdtxException(DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_START_ERROR);
        }
    }
}
