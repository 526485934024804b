package kd.bos.kdtx.common.invoke.factory;

import kd.bos.context.KdtxRequestContext;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxModel;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.TxInvoker;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.util.StringUtils;

/**
 * TX_BEGIN: opens a global transaction for the scene, type and flags held in DtxContext. The scene
 * row is created when missing, the transaction row is written PREPARING in its own transaction,
 * and the new xid becomes the current one of the request context. Business ids already set in
 * DtxContext are recorded with it. Returns the xid.
 */
public class TxBeginInvoker extends TxInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        String sceneCode = DtxContext.getTxCode();
        if (StringUtils.isEmpty(sceneCode)) {
            throw new KdtxException(DtxErrorCodeConstants.TXCODE_EMPTY);
        }
        // Parsed before anything is written, so an unknown type leaves no scene or transaction
        // row.
        int txType = parseTxType(DtxContext.getTxType());
        boolean runMqModel = DtxContext.isRunMqModel();

        KdtxRequestContext context = KdtxRequestContext.get();
        // A transaction begun while another is open on this thread (or inside a running branch)
        // records where it came from.
        String parentXid = context.getXid();
        // With no enclosing transaction, the source branch stays empty even if the context holds a
        // branch id.
        String sourceBranchId = parentXid == null ? "" : context.getBranchId();

        String xid = Long.toString(ID.genLongId());
        long sceneId = TxStore.getOrCreateScene(sceneCode, txType);
        TxStore.insertTransaction(xid, txType, sceneId, (runMqModel ? DtxModel.MQ : DtxModel.RPC).getCode(), parentXid, sourceBranchId,
                DtxContext.getDbRoute(), runMqModel, DtxContext.isAsyncCommit(), DtxContext.isAsyncRollback());

        // Runs after the transaction row exists, because an empty business type is looked up
        // through this xid's scene.
        SetBusinessInfoInvoker.recordBusinessIds(xid);

        // The xid becomes current only once its rows are written. A failure above leaves the
        // request context as it was.
        context.pushTx(xid, txType);
        DBLogger.insertActionLog(xid, 0L, ActionType.TX_BEGIN, DBLogger.RESULT_SUCCESS, "scene=" + sceneCode, TriggerType.NORMAL.getCode());
        return xid;
    }

    /**
     * The type text is the code, e.g. "1" for EC; none given means EC.
     */
    private static int parseTxType(String txType) {
        if (StringUtils.isEmpty(txType)) {
            return DtxType.EC.getCode();
        }
        try {
            return Integer.parseInt(txType.trim());
        } catch (NumberFormatException e) {
            // Non-numeric text fails the begin instead of falling back to EC.
            throw new KdtxException("unknown transaction type: " + txType);
        }
    }
}
