package kd.bos.kdtx.common.invoke.factory;

import java.util.List;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.TxInvoker;
import kd.bos.util.StringUtils;

/**
 * SET_BUSINESS_INFO: records the business ids set in DtxContext as business rows of the current
 * xid, under the business type set in DtxContext or else the one configured on the scene. The ids
 * are taken out of DtxContext once recorded, so they are not recorded again.
 */
public class SetBusinessInfoInvoker extends TxInvoker {

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        recordBusinessIds(currentXid());
        return null;
    }

    /**
     * Records the business ids DtxContext holds for the xid (also when a transaction begins).
     */
    static void recordBusinessIds(String xid) {
        List<String> businessIds = DtxContext.getBusinessIds();
        // With nothing set, nothing is written and the scene's business type is not looked up.
        if (businessIds == null || businessIds.isEmpty()) {
            return;
        }
        String businessType = DtxContext.getBusinessType();
        if (StringUtils.isEmpty(businessType)) {
            businessType = TxStore.getSceneBusinessType(xid);
        }
        // An empty branch id marks these as rows of the transaction itself, not of a branch.
        TxStore.insertBusiness(xid, "", businessType, businessIds);
        // Cleared only after the insert returned. When the insert throws, the ids stay in
        // DtxContext.
        DtxContext.setBusinessIds(null);
    }
}
