/*
 * Rolls back a simple distributed transaction by setting its global status and second status to
 * ROLLBACKED, then writes a success action log for it.
 */
package kd.bos.kdtx.sdk.service;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.service.SimpleAction;
import kd.bos.util.ExceptionUtils;

public class SimpleRollbackAction implements SimpleAction {

    @Override
    public Object handle(Map<String, Object> params, List<DtxParas> dtxParas) throws Exception {
        //将进行中的事务置为已回滚
        String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fsecondstatus = ?, fupdate_time = now() WHERE fxid = ? AND fstatus = ?";
        // The fstatus = PREPARING condition leaves an already committed transaction unchanged, and
        // no error is raised when no row matches.
        Object[] sqlParams = new Object[]{GlobalTxStatus.ROLLBACKED.getCode(), LocalTxLogStatus.ROLLBACKED.getCode(),
                params.get("xid"), GlobalTxStatus.PREPARING.getCode()};
        DB.update(DBRoute.base,sql,sqlParams);
        // The log entry uses seq 0 and is marked as a success whatever the update matched. The
        // stack trace of a new exception records the call path that led to the rollback.
        DBLogger.insertActionLog((String) params.get("xid"), 0L, ActionType.TX_ROLLBACK, DBLogger.RESULT_SUCCESS, ExceptionUtils.getExceptionStackTraceMessage(new RuntimeException("rollback stack:")), TriggerType.NORMAL.getCode());
        return null;
    }
}
