package kd.bos.kdtx.common.idemponent.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicy;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategy;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Idempotent keys kept in table t_cbs_dtx_idempotent of the key's route (created there when
 * missing). A call first claims its key in a transaction of its own (status 0, running); the work
 * and the completion (status 1 with the result) then commit together in the caller's transaction;
 * a call that fails gives its key up again, so a retry runs once more.
 */
public class IdempotentServiceHelper {

    private static final Log log = LogFactory.getLog(IdempotentServiceHelper.class);

    /**
     * The KSQL_USERTABLES lookup makes reruns leave an existing table alone. FIDEMPOTENT_KEY holds
     * at most 500 characters. A longer key fails the claim insert, and since no row then exists,
     * idempotent throws that insert error.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_CBS_DTX_IDEMPOTENT')" +
            "CREATE TABLE T_CBS_DTX_IDEMPOTENT (" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FIDEMPOTENT_KEY VARCHAR(500) DEFAULT ' ' NOT NULL," +
            "FSTATUS INT DEFAULT 0 NOT NULL," +
            "FRESULT NCLOB," +
            "FCREATE_TIME DATETIME," +
            "FUPDATE_TIME DATETIME);";

    private static final String CREATE_PK_ID = "EXEC P_ALTERPK 'PK_CBS_DTX_IDEMPOTENT', 'T_CBS_DTX_IDEMPOTENT', 'FID', '1'";

    /**
     * Unique on the key. When two calls race to insert one key, the index makes exactly one insert
     * fail, and idempotent reads that failure as a lost race.
     */
    private static final String CREATE_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_CBS_DTX_IDEMPOTENT_KEY') " +
            "CREATE UNIQUE INDEX IDX_CBS_DTX_IDEMPOTENT_KEY ON T_CBS_DTX_IDEMPOTENT ( FIDEMPOTENT_KEY );";

    /**
     * A row exists only while a call holds the key: status 0 from the claim until the work
     * commits, then 1.
     */
    private static final int STATUS_RUNNING = 0;

    private static final int STATUS_DONE = 1;

    /**
     * How long WAIT_RESULT waits for a running call with the same key, and how often it looks.
     */
    private static final long WAIT_MILLIS = 30000L;

    /**
     * 30000 / 100 gives at most about 300 looks before WAIT_RESULT gives up.
     */
    private static final long POLL_MILLIS = 100L;

    /**
     * Routes whose table is known to exist.
     */
    private static final Set<String> readyRoutes = ConcurrentHashMap.newKeySet();

    /**
     * Claims the key for this call. Returns false when the call is the first with the key and must
     * do the work; true when another call has the key (done or still running), and the caller
     * takes that call's result instead.
     */
    public static boolean idempotent(IdempotentProperties properties) throws Exception {
        // Validation comes before any DDL, so bad input fails without touching the database.
        check(properties);
        DBRoute dbRoute = properties.getDbRoute();
        String key = properties.getIdempotentKey();
        // Must run before the first select, which would fail on a missing table.
        ensureTable(dbRoute);
        // A quick read first, so a repeated call skips the insert and its separate transaction.
        if (findStatus(dbRoute, key) != null) {
            return true;
        }
        String sql = "INSERT INTO t_cbs_dtx_idempotent(fid, fidempotent_key, fstatus, fcreate_time, fupdate_time) VALUES(?,?,?,now(),now())";
        RuntimeException insertError = null;
        // The claim commits on its own at once, so other calls see the running row before this
        // call's work finishes.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, sql, new Object[]{ID.genLongId(), key, STATUS_RUNNING});
            } catch (RuntimeException e) {
                // The failed claim transaction is rolled back. The error is kept to decide below
                // whether it was a lost race.
                txHandle.markRollback();
                insertError = e;
            }
        }
        if (insertError != null) {
            // Another call claimed the key first.
            if (findStatus(dbRoute, key) != null) {
                return true;
            }
            // No row exists even after the failure, so this was not a duplicate and the real error
            // goes up.
            throw insertError;
        }
        return false;
    }

    /**
     * The result of the call that holds the key, read as the given type (null when that call
     * returned none). With WAIT_RESULT a running call is waited for; with THROW_EXCEPTION, or when
     * the wait runs out, or when that call failed and gave the key up, this throws so the branch
     * is retried.
     */
    public static <T> T getConcurrentResult(IdempotentProperties properties, Class<T> resultType) throws Exception {
        check(properties);
        DBRoute dbRoute = properties.getDbRoute();
        String key = properties.getIdempotentKey();
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            Object[] row = findRow(dbRoute, key);
            if (row == null) {
                throw new KdtxException("idempotent key [" + key + "] was given up by a failed call, retry it");
            }
            if ((Integer) row[0] == STATUS_DONE) {
                return JsonUtils.parseJson((String) row[1], resultType);
            }
            // THROW_EXCEPTION looks only once. WAIT_RESULT polls until the deadline and may pass
            // it by up to one sleep plus one query.
            if (properties.getConcurrentPolicy() == ConcurrentPolicy.THROW_EXCEPTION || System.currentTimeMillis() > deadline) {
                throw new KdtxException("idempotent key [" + key + "] is being executed by another call");
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    /**
     * Marks the key done with the result, in the caller's transaction, so the mark commits or
     * rolls back with the work.
     */
    public static void executeCompleted(StorageStrategy storageStrategy, DBRoute dbRoute, String idempotentKey,
            ConcurrentPolicy concurrentPolicy, String result) throws Exception {
        checkStorage(storageStrategy, dbRoute, idempotentKey);
        String sql = "UPDATE t_cbs_dtx_idempotent SET fstatus = ?, fresult = ?, fupdate_time = now() WHERE fidempotent_key = ?";
        // Zero rows means there is no claim row for the key, so the done row is inserted instead.
        // If another call inserts the same key first, the unique index fails this insert.
        int rows = DB.update(dbRoute, sql, new Object[]{STATUS_DONE, result, idempotentKey});
        if (rows == 0) {
            String insertSql = "INSERT INTO t_cbs_dtx_idempotent(fid, fidempotent_key, fstatus, fresult, fcreate_time, fupdate_time) VALUES(?,?,?,?,now(),now())";
            DB.execute(dbRoute, insertSql, new Object[]{ID.genLongId(), idempotentKey, STATUS_DONE, result});
        }
    }

    /**
     * Gives the key up after a failed call, in a transaction of its own (the caller's rolls back).
     * A failure here is only logged, so the caller still sees the error of the call.
     */
    public static void executeException(StorageStrategy storageStrategy, DBRoute dbRoute, String idempotentKey) throws Exception {
        checkStorage(storageStrategy, dbRoute, idempotentKey);
        // Deletes only a running row, so a key already marked done stays done.
        String sql = "DELETE FROM t_cbs_dtx_idempotent WHERE fidempotent_key = ? AND fstatus = ?";
        // Runs in a new transaction because the caller's transaction is rolling back and would
        // take the delete with it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.update(dbRoute, sql, new Object[]{idempotentKey, STATUS_RUNNING});
            } catch (RuntimeException e) {
                txHandle.markRollback();
                log.error("KdtxMonitorLog give up idempotent key [" + idempotentKey + "] error", e);
            }
        }
    }

    private static Integer findStatus(DBRoute dbRoute, String key) {
        Object[] row = findRow(dbRoute, key);
        return row == null ? null : (Integer) row[0];
    }

    /**
     * {status, result} of the key, or null when nobody holds it.
     */
    private static Object[] findRow(DBRoute dbRoute, String key) {
        String sql = "SELECT fstatus, fresult FROM t_cbs_dtx_idempotent WHERE fidempotent_key = ?";
        // Reads the first row only; the unique index keeps it to at most one.
        return DB.query(dbRoute, sql, new Object[]{key}, rs -> rs.next() ? new Object[]{rs.getInt(1), rs.getString(2)} : null);
    }

    /**
     * Creates the table once per route; callers on a new route wait for the one that creates it.
     */
    private static void ensureTable(DBRoute dbRoute) {
        String routeKey = dbRoute.getRouteKey();
        if (readyRoutes.contains(routeKey)) {
            return;
        }
        // Double-checked. The lock on the set makes the DDL run once per route in this process,
        // while later callers return without locking.
        synchronized (readyRoutes) {
            if (readyRoutes.contains(routeKey)) {
                return;
            }
            // DDL on a connection of its own, so it commits nobody else's work.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.execute(dbRoute, CREATE_TABLE_SQL);
                DB.execute(dbRoute, CREATE_PK_ID);
                DB.execute(dbRoute, CREATE_INDEX);
            }
            // Added only after all three statements succeed. If one throws, the route stays
            // unmarked and the next call tries again.
            readyRoutes.add(routeKey);
        }
    }

    private static void check(IdempotentProperties properties) {
        if (properties == null) {
            throw new KdtxException("idempotent properties can not be null");
        }
        checkStorage(properties.getStorageStrategy(), properties.getDbRoute(), properties.getIdempotentKey());
    }

    private static void checkStorage(StorageStrategy storageStrategy, DBRoute dbRoute, String idempotentKey) {
        // A null strategy is accepted and treated as DB.
        if (storageStrategy != null && storageStrategy != StorageStrategy.DB) {
            throw new KdtxException("unsupported idempotent storage strategy: " + storageStrategy);
        }
        if (dbRoute == null) {
            throw new KdtxException("idempotent db route can not be null");
        }
        if (StringUtils.isEmpty(idempotentKey)) {
            throw new KdtxException("idempotent key can not be empty");
        }
    }
}
