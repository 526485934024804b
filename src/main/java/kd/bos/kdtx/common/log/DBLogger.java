package kd.bos.kdtx.common.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * Action log of the coordinator (t_cbs_dtx_action_log in the base database). Each write runs in
 * its own new transaction, so the log survives a rolled-back caller. A failing log write is only
 * reported to the error log: it never changes the outcome of the action it describes.
 * Result 1 means success, -1 failure and 0 an action still running.
 */
public class DBLogger {

    private static final Log log = LogFactory.getLog(DBLogger.class);

    public static final int RESULT_RUNNING = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = -1;

    private static final String INSERT_SQL = "INSERT INTO t_cbs_dtx_action_log(fid, fxid, fseq, fbranch_id, faction_type, fresult, fremark, ftrigger_type, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,now(),now())";

    /**
     * 动作的主体，可抛出异常
     */
    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Logs a finished action of the transaction as a whole or of the branch with this seq.
     */
    public static void insertActionLog(String xid, long seq, ActionType actionType, int result, String remark, int triggerType) {
        // Rows of this kind have an empty branch id, so seq is the only thing that tells them
        // apart.
        insert(ID.genLongId(), xid, seq, "", actionType, result, remark, triggerType);
    }

    /**
     * Logs the start of a branch action with result 0 and returns the id that updateActionLog
     * takes when the action ends.
     */
    public static long insertActionLog(String xid, ActionType actionType, String branchId, int triggerType) {
        long logId = ID.genLongId();
        // Branch rows carry seq 0 and are told apart by branchId. The start row is committed
        // before this returns, because insert uses its own transaction.
        insert(logId, xid, 0L, branchId, actionType, RESULT_RUNNING, "", triggerType);
        return logId;
    }

    /**
     * Sets the result and remark of the row that insertActionLog created. An id of 0 (no row was
     * created) writes a finished row instead.
     */
    public static void updateActionLog(String xid, String branchId, long logId, ActionType actionType, int result, String remark) {
        // The finished row gets trigger type NORMAL, since no trigger type is passed in here.
        if (logId == 0) {
            insert(ID.genLongId(), xid, 0L, branchId, actionType, result, remark, TriggerType.NORMAL.getCode());
            return;
        }
        // fxid is matched as well as fid. An id paired with another xid changes no row, and
        // nothing reports that.
        String sql = "UPDATE t_cbs_dtx_action_log SET fresult = ?, fremark = ?, fupdate_time = now() WHERE fid = ? AND fxid = ?";
        // The update commits on its own, whatever becomes of the caller's transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.update(DBRoute.base, sql, new Object[]{result, remark == null ? "" : remark, logId, xid});
            } catch (Exception e) {
                // The exception stops here after the rollback, so the action's own result stands.
                txHandle.markRollback();
                log.error("KdtxMonitorLog update action log error, xid=" + xid + ", branchId=" + branchId, e);
            }
        }
    }

    /**
     * Runs the action between a start row and its result: 1 when it returns, -1 with the stack
     * trace when it throws, and the exception is passed on.
     */
    public static void traceAction(Action action, String xid, String branchId, ActionType actionType) throws Exception {
        // A crash while the action runs leaves the start row with result 0.
        long logId = insertActionLog(xid, actionType, branchId, TriggerType.NORMAL.getCode());
        try {
            action.run();
        } catch (Exception e) {
            // The stack trace goes into fremark. The action's exception, not any log failure, is
            // what the caller receives.
            updateActionLog(xid, branchId, logId, actionType, RESULT_FAIL, ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        // This sits outside the try, so a failure while recording success is never logged as a
        // failure of the action.
        updateActionLog(xid, branchId, logId, actionType, RESULT_SUCCESS, "");
    }

    private static void insert(long logId, String xid, long seq, String branchId, ActionType actionType, int result, String remark, int triggerType) {
        // A null branch id, action type or remark is stored as "". params[4] is the action name
        // used in the error message.
        Object[] params = new Object[]{logId, xid, seq, branchId == null ? "" : branchId,
                actionType == null ? "" : actionType.getName(), result, remark == null ? "" : remark, triggerType};
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, INSERT_SQL, params);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("KdtxMonitorLog insert action log error, xid=" + xid + ", action=" + params[4], e);
            }
        }
    }
}
