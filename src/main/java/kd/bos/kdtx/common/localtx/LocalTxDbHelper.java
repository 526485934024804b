package kd.bos.kdtx.common.localtx;

import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;

/**
 * Reads and writes T_DTX_LOCAL_TX_LOG on the business route (see LocalTxTableInit). No method opens
 * a transaction of its own: each runs in the caller's, so a message is stored only if the business
 * transaction that registered it commits.
 */
public class LocalTxDbHelper {

    /**
     * FCREATE_TIME takes the database clock through now(), so 13 columns get 12 bind values. The
     * order of the values in insert must follow this column list.
     */
    private static final String INSERT_SQL = "INSERT INTO T_DTX_LOCAL_TX_LOG(FID, FXID, FSEQ, FCLOUD_ID, FAPP_ID, FRESOURCE, FPARA_TYPE, FPARAS, FCODE, FBIZID, FCREATE_TIME, FPARAS_BYTES, FSTATUS) VALUES(?,?,?,?,?,?,?,?,?,?,now(),?,?)";

    /**
     * getLocalTxLogList reads these columns by position 1 to 9, so adding or reordering a column
     * here shifts every read. FSEQ, FCODE and FSTATUS are not read back.
     */
    private static final String SELECT_SQL = "SELECT FID, FXID, FCLOUD_ID, FAPP_ID, FRESOURCE, FPARA_TYPE, FPARAS, FBIZID, FPARAS_BYTES FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ? AND FSEQ = ?";

    /**
     * 在业务事务内写入分支消息，状态为未发布
     */
    public static void insert(DBRoute dbRoute, String xid, DtxParas dtxParas) {
        // FID is a fresh generated id, unrelated to xid and seq. Every new row starts UNPUBLISHED,
        // and a null text field is stored as "".
        Object[] params = new Object[]{ID.genLongId(), xid, dtxParas.getSeq(), text(dtxParas.getCloudId()),
                text(dtxParas.getAppId()), text(dtxParas.getResource()), text(dtxParas.getParamType()),
                text(dtxParas.getParam()), text(dtxParas.getBranchCode()), text(dtxParas.getBizId()),
                dtxParas.getParasBytes(), LocalTxLogStatus.UNPUBLISHED.getCode()};
        DB.execute(dbRoute, INSERT_SQL, params);
    }

    /**
     * The rows of one branch message; normally exactly one, since (FXID, FSEQ) is unique.
     */
    public static TreeSet<LocalTxLog> getLocalTxLogList(DBRoute dbRoute, String xid, long seq) {
        // No rows give an empty set, not null. The set is ordered by FID through
        // LocalTxLog.compareTo, and two rows with the same FID would count as one.
        return DB.query(dbRoute, SELECT_SQL, new Object[]{xid, seq}, rs -> {
            TreeSet<LocalTxLog> logs = new TreeSet<>();
            while (rs.next()) {
                LocalTxLog localTxLog = new LocalTxLog();
                localTxLog.setId(rs.getLong(1));
                localTxLog.setXid(rs.getString(2));
                localTxLog.setCloudId(rs.getString(3));
                localTxLog.setAppId(rs.getString(4));
                localTxLog.setResource(rs.getString(5));
                localTxLog.setParaType(rs.getString(6));
                localTxLog.setParas(rs.getString(7));
                localTxLog.setBizId(rs.getString(8));
                localTxLog.setParaBytes(rs.getBytes(9));
                logs.add(localTxLog);
            }
            return logs;
        });
    }

    /**
     * Moves the message to newStatus only while it still has expectedStatus; returns the number of
     * rows changed (0 when it had moved on already).
     */
    public static int updateLocalBranchStatus(DBRoute dbRoute, String xid, long seq, LocalTxLogStatus newStatus, LocalTxLogStatus expectedStatus) {
        // Checking FSTATUS in the WHERE makes this a compare-and-set: a caller that gets 0 did not
        // make the change and must not act as if it had.
        String sql = "UPDATE T_DTX_LOCAL_TX_LOG SET FSTATUS = ? WHERE FXID = ? AND FSEQ = ? AND FSTATUS = ?";
        return DB.update(dbRoute, sql, new Object[]{newStatus.getCode(), xid, seq, expectedStatus.getCode()});
    }

    /**
     * The text columns are NOT NULL; a missing value is stored as empty text, which reads back as
     * empty (not as a blank that would pass for a value).
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
