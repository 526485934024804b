package kd.bos.kdtx.common.invoke.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.util.StringUtils;

/**
 * The coordinator tables in the base database: scenes, global transactions, branches and
 * business ids. Every write runs in its own new transaction, so what the coordinator records
 * outlives a business transaction that rolls back, and never waits on its locks.
 */
public class TxStore {

    /**
     * Business type of the rows that hold a branch's bizIds (also read by KdtxBusinessHelper).
     */
    public static final String BRANCH_BIZ_TYPE = "kdtx-branch-bizId";

    /**
     * Order matters. readBranch reads these by position 1 to 17, and insertBranch binds 17 values
     * in the same order.
     */
    private static final String BRANCH_COLUMNS = "fid, fxid, fbranch_id, fseq, ftx_type, fcloud_id, fapp_id, fresource, fbranch_code, fparam_type, fparas, fparas_bytes, fbiz_id, fstatus, fprepared, fparent_branch_id, fchild_seq";

    /**
     * The id of the scene with this code, created (with this transaction type) when missing. Two
     * callers creating the same scene at once both get the one row the unique code index lets in.
     */
    public static long getOrCreateScene(String sceneCode, int txType) {
        // A plain lookup first, so an existing scene costs no write.
        Long sceneId = findSceneId(sceneCode);
        if (sceneId != null) {
            return sceneId;
        }
        String sql = "INSERT INTO t_cbs_dtx_tx_scenes(fid, fcode, fname, ftx_type, fbusiness_type, ftenant_id, faccount_id, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,now(),now())";
        long newId = ID.genLongId();
        // The name starts out as the code, with an empty business type. The account id must be
        // numeric text, or Long.parseLong throws.
        Object[] params = new Object[]{newId, sceneCode, sceneCode, txType, "", text(RequestContext.get().getTenantId()),
                Long.parseLong(RequestContext.get().getAccountId())};
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, sql, params);
            } catch (RuntimeException e) {
                // The failed insert's transaction is marked for rollback before the code is looked
                // up again.
                txHandle.markRollback();
                // Lost the race against another caller: its row is the scene.
                Long existing = findSceneId(sceneCode);
                // No row even after a failed insert means the failure had another cause, so it is
                // passed on.
                if (existing == null) {
                    throw e;
                }
                return existing;
            }
        }
        return newId;
    }

    public static Long findSceneId(String sceneCode) {
        String sql = "SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?";
        // Null when no scene has this code.
        return DB.query(DBRoute.base, sql, new Object[]{sceneCode}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /**
     * The business type configured on the scene of this transaction; empty when none is.
     */
    public static String getSceneBusinessType(String xid) {
        String sql = "SELECT s.fbusiness_type FROM t_cbs_dtx_transaction t JOIN t_cbs_dtx_tx_scenes s ON t.fscenes_tx_id = s.fid WHERE t.fxid = ?";
        String type = DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> rs.next() ? rs.getString(1) : null);
        // No row and a NULL column both give empty text. Surrounding blanks are trimmed.
        return type == null ? "" : type.trim();
    }

    public static void insertTransaction(String xid, int txType, long sceneId, int model, String parentXid, String sourceBranchId,
            String routeKey, boolean runMqModel, boolean asyncCommit, boolean asyncRollback) {
        String sql = "INSERT INTO t_cbs_dtx_transaction(fid, fxid, ftx_type, fscenes_tx_id, fstatus, fsecondstatus, ftenant_id, faccount_id, frollback_reason, fmodel, fparent_xid, fsource_branch_id, fserializer, froute_key, frun_mq_model, fasync_commit, fasync_rollback, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now())";
        // A new transaction always starts PREPARING with second status 0. A null parent xid,
        // source branch or route key is stored as empty text; flags are stored as 1 or 0.
        Object[] params = new Object[]{ID.genLongId(), xid, txType, sceneId, GlobalTxStatus.PREPARING.getCode(), 0,
                text(RequestContext.get().getTenantId()), Long.parseLong(RequestContext.get().getAccountId()), "", model,
                text(parentXid), text(sourceBranchId), "", text(routeKey), flag(runMqModel), flag(asyncCommit), flag(asyncRollback)};
        write(sql, params);
    }

    /**
     * The transaction type recorded for the xid, or null when there is no row.
     */
    public static Integer getTxType(String xid) {
        String sql = "SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?";
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : null);
    }

    /**
     * The status recorded for the xid, or null when there is no row.
     */
    public static Integer getTxStatus(String xid) {
        String sql = "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?";
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : null);
    }

    /**
     * Moves the transaction to the new status only from one of the given ones; returns the rows
     * changed.
     */
    public static int updateTxStatus(String xid, GlobalTxStatus newStatus, GlobalTxStatus... fromStatuses) {
        // Parameters follow the placeholder order: new status, xid, then each from status.
        List<Object> params = new ArrayList<>();
        params.add(newStatus.getCode());
        params.add(xid);
        for (GlobalTxStatus status : fromStatuses) {
            params.add(status.getCode());
        }
        // At least one from status is needed; with none the IN list is empty. Example: two from
        // statuses give "fstatus IN (?,?)".
        String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fupdate_time = now() WHERE fxid = ? AND fstatus IN (" + placeholders(fromStatuses.length) + ")";
        return write(sql, params.toArray());
    }

    /**
     * A PREPARING row for the branch. Root branches get an empty parent id and child seq 0.
     */
    public static void insertBranch(DtxParas dtxParas, int txType) {
        String sql = "INSERT INTO t_cbs_dtx_branch(" + BRANCH_COLUMNS + ", fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now())";
        // A null cascade seq is stored as 0, the root value.
        Long cascadeSeq = dtxParas.getCascadeSeq();
        // Param, bytes and bizId go in as given, null included. Other text columns get empty text
        // for null, and fprepared starts at 0.
        Object[] params = new Object[]{ID.genLongId(), dtxParas.getXid(), dtxParas.getBranchId(), dtxParas.getSeq(), txType,
                text(dtxParas.getCloudId()), text(dtxParas.getAppId()), text(dtxParas.getResource()), text(dtxParas.getBranchCode()),
                text(dtxParas.getParamType()), dtxParas.getParam(), dtxParas.getParasBytes(), dtxParas.getBizId(),
                BranchStatus.PREPARING.getCode(), 0, text(dtxParas.getParentBranchId()), cascadeSeq == null ? 0L : cascadeSeq};
        write(sql, params);
    }

    /**
     * Counts every branch of the xid, children and discarded ones included.
     */
    public static boolean existsSeq(String xid, long seq) {
        String sql = "SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ?";
        return DB.query(DBRoute.base, sql, new Object[]{xid, seq}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    /**
     * 0 for a transaction without branches, else the highest seq plus 1.
     */
    public static long nextSeq(String xid) {
        String sql = "SELECT MAX(fseq) FROM t_cbs_dtx_branch WHERE fxid = ?";
        Long max = DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> {
            if (rs.next()) {
                long value = rs.getLong(1);
                // wasNull tells no branches (MAX gives NULL) apart from a real highest seq of 0.
                // Example: seqs 0, 1 and 4 give 5.
                return rs.wasNull() ? null : value;
            }
            return null;
        });
        return max == null ? 0L : max + 1;
    }

    /**
     * The branches registered directly under the transaction, in seq order. Cascaded children are
     * left out: their parent branch commits them while it runs.
     */
    public static List<BranchRecord> listRootBranches(String xid) {
        // fid breaks ties between equal seqs, so the order is the same on every call. Both NULL
        // and empty parent ids count as root.
        String sql = "SELECT " + BRANCH_COLUMNS + " FROM t_cbs_dtx_branch WHERE fxid = ? AND (fparent_branch_id IS NULL OR fparent_branch_id = '') ORDER BY fseq ASC, fid ASC";
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> {
            List<BranchRecord> branches = new ArrayList<>(8);
            while (rs.next()) {
                branches.add(readBranch(rs));
            }
            return branches;
        });
    }

    /**
     * Moves the branch to the new status only from one of the given ones, storing the result when
     * one is given; returns the rows changed.
     */
    public static int updateBranchStatus(String xid, String branchId, BranchStatus newStatus, String result, BranchStatus... fromStatuses) {
        List<Object> params = new ArrayList<>();
        params.add(newStatus.getCode());
        // fresult is in the SET clause only when a result is given, so a null result keeps the
        // stored one.
        String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, ";
        if (result != null) {
            sql += "fresult = ?, ";
            params.add(result);
        }
        // The xid and branch id are added after the optional result, matching the placeholder
        // order.
        sql += "fupdate_time = now() WHERE fxid = ? AND fbranch_id = ? AND fstatus IN (" + placeholders(fromStatuses.length) + ")";
        params.add(xid);
        params.add(branchId);
        for (BranchStatus status : fromStatuses) {
            params.add(status.getCode());
        }
        return write(sql, params.toArray());
    }

    /**
     * Marks the branch's children DISCARD, all but those already so, so that the branch may
     * invoke its cascades again when it runs again; returns the rows changed.
     */
    public static int discardChildren(String xid, String parentBranchId) {
        // Only direct children, matched by parent id; their own children are not touched here.
        // Rows already DISCARD are not counted again.
        String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, fupdate_time = now() WHERE fxid = ? AND fparent_branch_id = ? AND fstatus <> ?";
        return write(sql, new Object[]{BranchStatus.DISCARD.getCode(), xid, parentBranchId, BranchStatus.DISCARD.getCode()});
    }

    /**
     * Records that the branch's try succeeded; its status stays PREPARING until the end of the
     * transaction.
     */
    public static void markPrepared(String xid, String branchId) {
        // Sets only the flag; the status and every other column stay as they are.
        String sql = "UPDATE t_cbs_dtx_branch SET fprepared = 1, fupdate_time = now() WHERE fxid = ? AND fbranch_id = ?";
        write(sql, new Object[]{xid, branchId});
    }

    /**
     * One row per distinct non-null id, in the order given.
     */
    public static void insertBusiness(String xid, String branchId, String businessType, Collection<String> businessIds) {
        if (businessIds == null || businessIds.isEmpty()) {
            return;
        }
        // Keeps the first occurrence of each id, in order. Example: [a, b, a, null] gives rows for
        // a and b.
        Set<String> distinct = new LinkedHashSet<>(businessIds);
        distinct.remove(null);
        if (distinct.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO t_cbs_dtx_business(fid, fxid, fbranch_id, fbusiness_id, fbusiness_type, fcreate_time) VALUES(?,?,?,?,?,now())";
        List<Object[]> params = new ArrayList<>(distinct.size());
        for (String businessId : distinct) {
            params.add(new Object[]{ID.genLongId(), xid, text(branchId), businessId, text(businessType)});
        }
        // All rows go in one batch in one new transaction, so either all are stored or none.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.base, sql, params);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Splits comma-separated bizIds, dropping empty ones.
     */
    public static List<String> splitBizIds(String bizIds) {
        // Example: " a, ,b," gives [a, b]. Null or empty input gives an empty list, never null.
        List<String> ids = new ArrayList<>();
        if (StringUtils.isNotEmpty(bizIds)) {
            for (String id : bizIds.split(",")) {
                if (StringUtils.isNotEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static BranchRecord readBranch(java.sql.ResultSet rs) throws java.sql.SQLException {
        BranchRecord branch = new BranchRecord();
        branch.setId(rs.getLong(1));
        branch.setXid(rs.getString(2));
        branch.setBranchId(rs.getString(3));
        branch.setSeq(rs.getLong(4));
        branch.setTxType(rs.getInt(5));
        branch.setCloudId(rs.getString(6));
        branch.setAppId(rs.getString(7));
        branch.setResource(rs.getString(8));
        branch.setBranchCode(rs.getString(9));
        branch.setParamType(rs.getString(10));
        branch.setParas(rs.getString(11));
        branch.setParasBytes(rs.getBytes(12));
        branch.setBizId(rs.getString(13));
        branch.setBranchStatus(rs.getInt(14));
        // Any fprepared value other than 1 reads as not prepared.
        branch.setPrepared(rs.getInt(15) == 1);
        branch.setParentBranchId(rs.getString(16));
        // A NULL child seq reads as 0 through getLong.
        branch.setCascadeSeq(rs.getLong(17));
        return branch;
    }

    private static int write(String sql, Object[] params) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                return DB.update(DBRoute.base, sql, params);
            } catch (RuntimeException e) {
                // On failure the new transaction is marked for rollback before the error is passed
                // on, so a partial write does not commit.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Example: a count of 3 gives "?,?,?", and 0 gives empty text.
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String text(String value) {
        // The coordinator's text columns get empty text instead of NULL.
        return value == null ? "" : value;
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }
}
