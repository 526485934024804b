/*
 * Starts a simple distributed transaction. handle generates a new transaction id, stores a global
 * transaction row for it and returns the id as a string. The row uses the scene found for the
 * caller's sceneCode and the tenant and account of the current RequestContext.
 */
package kd.bos.kdtx.sdk.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxModel;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.mq.ReliableCommonService;
import kd.bos.kdtx.common.service.SimpleAction;
import kd.bos.util.StringUtils;

public class SimpleBeginAction implements SimpleAction {


    @Override
    public Object handle(Map<String, Object> params, List<DtxParas> dtxParas) throws Exception {
        // The xid is the decimal text of a generated long id; for example, the id 123 gives "123".
        String xid = Long.toString(ID.genLongId());
        if(StringUtils.isNotEmpty(xid)){
            saveTx(xid,(String)params.get("sceneCode"),(String) params.get("serializer"));
        }else{
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        return xid;
    }

    private void saveTx(String xid,String sceneCode, String serializer) {
        TxSceneInfo txSceneInfo = ReliableCommonService.createMqSceneIfNeed(sceneCode);

        String sql = "INSERT INTO t_cbs_dtx_transaction(fid, fxid, ftx_type, fscenes_tx_id, fstatus, ftenant_id, faccount_id, frollback_reason, fmodel, fparent_xid, fsource_branch_id, fserializer, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,now(),now())";
        // The twelve values fill the twelve placeholders in order, and both timestamps come from
        // now(). The scene id and account id go through Long.parseLong, so a non-numeric value
        // throws NumberFormatException before anything is written. The row starts in PREPARING,
        // the status that the commit and rollback actions require before they change it.
        Object[] params = new Object[] { ID.genLongId(), xid, DtxType.SIMPLEEC.getCode(), Long.parseLong(txSceneInfo.getId()),
                GlobalTxStatus.PREPARING.getCode(), RequestContext.get().getTenantId(), Long.parseLong(RequestContext.get().getAccountId()), "",
                DtxModel.RPC.getCode(), ' ', ' ', serializer};
        DB.execute(DBRoute.base, sql, params);
    }
}
