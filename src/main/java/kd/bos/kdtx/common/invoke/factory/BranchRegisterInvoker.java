package kd.bos.kdtx.common.invoke.factory;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.util.StringUtils;

/**
 * BRANCH_REGISTER: a PREPARING branch row under the current xid, with the branch id the caller
 * put into the request context. The branch's bizIds are recorded as business rows of type
 * kdtx-branch-bizId.
 */
public class BranchRegisterInvoker extends BranchInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        if (dtxParas == null) {
            throw new KdtxException("branch parameters can not be null");
        }
        KdtxRequestContext context = KdtxRequestContext.get();
        // The request context's xid wins. The one in the parameters is only a fallback.
        String xid = context.getXid();
        if (StringUtils.isEmpty(xid)) {
            xid = dtxParas.getXid();
        }
        if (StringUtils.isEmpty(xid)) {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        // The branch id comes only from the request context. Any id already in the parameters is
        // overwritten below.
        String branchId = context.getBranchId();
        if (StringUtils.isEmpty(branchId)) {
            throw new KdtxException("branch id is empty, xid=" + xid);
        }
        dtxParas.setXid(xid);
        dtxParas.setBranchId(branchId);
        // A branch code already in the parameters is kept; DtxContext only fills in a missing one.
        if (StringUtils.isEmpty(dtxParas.getBranchCode()) && StringUtils.isNotEmpty(DtxContext.getBranchCode())) {
            dtxParas.setBranchCode(DtxContext.getBranchCode());
        }
        // The parent link is set before anything is written, so a cascade check that throws leaves
        // no row.
        prepareLink(dtxParas);
        // A seq the transaction already has (TCC branches all arrive with 0) moves to the next free one.
        if (TxStore.existsSeq(xid, dtxParas.getSeq())) {
            // Example: with seqs 0 and 1 taken, a new branch arriving with seq 0 gets 2.
            dtxParas.setSeq(TxStore.nextSeq(xid));
        }
        TxStore.insertBranch(dtxParas, resolveTxType(dtxParas, xid));
        // An empty or blank bizId yields no business rows.
        TxStore.insertBusiness(xid, branchId, TxStore.BRANCH_BIZ_TYPE, TxStore.splitBizIds(dtxParas.getBizId()));
        return branchId;
    }

    /**
     * A root branch has no parent: an empty parent id and child seq 0.
     */
    protected void prepareLink(DtxParas dtxParas) {
        dtxParas.setParentBranchId("");
        dtxParas.setCascadeSeq(0L);
    }

    /**
     * Order of precedence: a numeric type in the parameters, then the transaction row's type, then
     * the request context's type. Unparsable text is skipped, not an error.
     */
    private static int resolveTxType(DtxParas dtxParas, String xid) {
        if (StringUtils.isNotEmpty(dtxParas.getTxType())) {
            try {
                return Integer.parseInt(dtxParas.getTxType().trim());
            } catch (NumberFormatException e) {
                // falls through to the transaction's type
            }
        }
        Integer txType = TxStore.getTxType(xid);
        return txType != null ? txType : KdtxRequestContext.get().getDtxType();
    }
}
