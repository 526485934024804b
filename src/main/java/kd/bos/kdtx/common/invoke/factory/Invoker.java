package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;

/**
 * One coordinator operation. The transaction-wide ones take null, the branch ones the branch.
 */
public interface Invoker {

    /**
     * Returns the operation's result, e.g. the xid for TX_BEGIN or the branch id for
     * BRANCH_REGISTER.
     */
    Object doInvoke(DtxParas dtxParas) throws Exception;
}
