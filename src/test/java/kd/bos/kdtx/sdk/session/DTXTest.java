/*
 * Shared fixtures and tests for DTX.requiresNew and its DTXHandle. Each test opens a handle on the
 * BIZ route, writes a t_ec_demo row and registers branches, both by class name and by app-factory
 * name, then closes the handle. Branch.RUNS records every execution, and the assertions compare it
 * with the rows left in the base-route coordinator tables and in T_DTX_LOCAL_TX_LOG on BIZ. RUNS
 * and the thread-local contexts are static, so reset() runs after each test, here and in the EC
 * tests that import these helpers.
 */
package kd.bos.kdtx.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bos.servicehelper.ServiceFactory;
import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.exception.BeginDtxException;

/**
 * DTX / DTXHandle: branches registered in a business transaction run when it commits, never when
 * it rolls back. The fixtures here are shared with the other EC tests.
 */
public class DTXTest {

    /**
     * Business route for the EC tests; createBizTable creates its table once per class.
     */
    public static final DBRoute BIZ = DBRoute.of("ec_dtx_biz");

    /** Served by the bos app factory, kd.bos.bos.servicehelper.ServiceFactory. */
    public static final String APP_SERVICE = "ecTestBranch";

    /**
     * Branch parameter carrying one string, which Branch records and which decides whether the
     * branch fails.
     */
    public static class P extends CommonParam {
        public String v;

        public P() {
        }

        public P(String v) {
            this.v = v;
        }
    }

    /** Records each run as {param, branch id of the request context, thread}; "fail*" throws. */
    public static class Branch extends EventualConsistencyService {
        /**
         * Static and copy-on-write because branches may run on background threads, as
         * asyncCommitRunsOnBackgroundThread asserts, while the test thread reads the list.
         */
        public static final List<String[]> RUNS = new CopyOnWriteArrayList<>();

        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            // The cast assumes every branch registered with this class receives a P.
            String v = ((P) param).v;
            // The branch id is read from the request context at run time; commitRunsEachBranchOnce
            // matches it against fbranch_id to show each run sees its own branch.
            RUNS.add(new String[]{v, KdtxRequestContext.get().getBranchId(), Thread.currentThread().getName()});
            // The run is recorded before the throw, so a failed branch still appears in params().
            if (v.startsWith("fail")) {
                throw new IllegalStateException("branch failed: " + v);
            }
            return new DtxResponse();
        }

        /**
         * Keeps only the first column, in run order, for example [a, b] after business(h, 1, "a",
         * "b") commits.
         */
        public static List<String> params() {
            List<String> params = new ArrayList<>();
            RUNS.forEach(r -> params.add(r[0]));
            return params;
        }
    }

    @BeforeClass
    public static void createBizTable() {
        // Maps APP_SERVICE to Branch, so business() reaches the same class twice: once directly
        // and once through the factory name.
        ServiceFactory.putService(APP_SERVICE, Branch.class.getName());
        DB.execute(BIZ, "CREATE TABLE IF NOT EXISTS t_ec_demo (fid BIGINT PRIMARY KEY)");
    }

    @After
    public void clean() {
        reset();
    }

    /** Leaves no recorded run and no thread-local session state behind. */
    public static void reset() {
        Branch.RUNS.clear();
        // Both DtxContext classes hold thread-local session state; clearing them stops a session a
        // test left open from reaching the next test on this thread.
        kd.bos.kdtx.common.context.DtxContext.remove();
        kd.bos.kdtx.sdk.context.DtxContext.remove();
    }

    /** The first column of every row, as text. */
    public static List<String> col(DBRoute route, String sql, Object... params) {
        // Returns an empty list, not null, when no row matches; the rollback assertions rely on
        // this.
        return DB.query(route, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    /** Runs the work rounds times on each of the threads at once; returns what they threw. */
    public static List<Throwable> inThreads(int threads, int rounds, Runnable work) throws InterruptedException {
        // Copy-on-write so worker threads can add errors without further locking.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        List<Thread> started = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            started.add(new Thread(() -> {
                try {
                    for (int i = 0; i < rounds; i++) {
                        work.run();
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            }));
        }
        // Every thread is started before any join, so their rounds overlap.
        started.forEach(Thread::start);
        for (Thread thread : started) {
            thread.join();
        }
        return errors;
    }

    /**
     * get(0) throws if the scene never began a transaction and takes the first row if several did,
     * so each scene code here belongs to one test.
     */
    public static String xidOf(String scene) {
        return col(DBRoute.base, "SELECT t.fxid FROM t_cbs_dtx_transaction t JOIN t_cbs_dtx_tx_scenes s"
                + " ON t.fscenes_tx_id = s.fid WHERE s.fcode = ?", scene).get(0);
    }

    public static String txStatus(String xid) {
        return col(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid).get(0);
    }

    public static List<String> branchStatuses(String xid) {
        return col(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? ORDER BY fseq", xid);
    }

    /**
     * The row and both registrations fall in the handle's transaction, so a rollback also removes
     * the row; the biz id suffix ties each branch to the row id.
     */
    private static void business(DTXHandle h, long id, String... params) {
        DB.execute(BIZ, "INSERT INTO t_ec_demo (fid) VALUES (?)", id);
        h.register("kd", "test", Branch.class.getName(), new P(params[0]), null, "bizA" + id);
        h.register("bos", "bos", APP_SERVICE, new P(params[1]), null, "bizB" + id);
    }

    @Test
    public void commitRunsEachBranchOnce() {
        // The third argument is true here; asyncCommitRunsOnBackgroundThread uses the one-argument
        // form, whose branches run off the calling thread.
        try (DTXHandle h = DTX.requiresNew("ec_dtx_commit", BIZ, true)) {
            business(h, 1, "a", "b");
        }
        String xid = xidOf("ec_dtx_commit");
        assertEquals(Arrays.asList("a", "b"), Branch.params());
        assertEquals("2", txStatus(xid));
        assertEquals(Arrays.asList("2", "2"), branchStatuses(xid));
        List<String> branchIds = col(DBRoute.base, "SELECT fbranch_id FROM t_cbs_dtx_branch WHERE fxid = ? ORDER BY fseq", xid);
        // Branch ids ordered by fseq must equal the ids in run order, so branches run in
        // registration order.
        assertEquals(branchIds, Arrays.asList(Branch.RUNS.get(0)[1], Branch.RUNS.get(1)[1]));
        assertEquals(Arrays.asList("bizA1", "bizB1"), col(DBRoute.base, "SELECT fbusiness_id FROM t_cbs_dtx_business"
                + " WHERE fxid = ? AND fbusiness_type = 'kdtx-branch-bizId' ORDER BY fbusiness_id", xid));
        // One local log row per branch, seq 0 and 1, on the business route.
        assertEquals(Arrays.asList("0", "1"), col(BIZ, "SELECT FSEQ FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ? ORDER BY FSEQ", xid));
        assertEquals(1, col(BIZ, "SELECT fid FROM t_ec_demo WHERE fid = 1").size());
        // Closing the handle clears the xid from the request context.
        assertEquals(null, KdtxRequestContext.get().getXid());
    }

    @Test
    public void rollbackRunsNoBranch() {
        try (DTXHandle h = DTX.requiresNew("ec_dtx_rollback", BIZ, true)) {
            business(h, 2, "a", "b");
            // Marked before close, so the handle rolls back instead of committing.
            h.markRollback();
        }
        String xid = xidOf("ec_dtx_rollback");
        assertTrue(Branch.RUNS.isEmpty());
        assertEquals("5", txStatus(xid));
        assertTrue(col(BIZ, "SELECT fid FROM t_ec_demo WHERE fid = 2").isEmpty());
        // The local log rows go away with the rolled-back transaction.
        assertTrue(col(BIZ, "SELECT FSEQ FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ?", xid).isEmpty());
    }

    @Test
    public void beginInsideAnOpenTransactionFailsAndKeepsItsLocalTransaction() {
        try (DTXHandle h = DTX.requiresNew("ec_dtx_nested", BIZ, true)) {
            business(h, 5, "a", "b");
            // Captures the open local transaction id to show that the refused inner begin leaves
            // it current.
            long local = TX.__getTXContext().id();
            try {
                DTX.requiresNew("ec_dtx_nested_inner", BIZ, true);
                fail("a second DTX must not begin while the first is open");
            } catch (BeginDtxException expected) {
            }
            assertEquals(local, TX.__getTXContext().id());
        }
        // The outer transaction still commits its branches after the refused begin.
        assertEquals(Arrays.asList("a", "b"), Branch.params());
        assertEquals(1, col(BIZ, "SELECT fid FROM t_ec_demo WHERE fid = 5").size());
    }

    @Test
    public void failingBranchDoesNotStopTheOther() {
        try (DTXHandle h = DTX.requiresNew("ec_dtx_fail", BIZ, true)) {
            // "fail" makes the first branch throw; the second still runs.
            business(h, 3, "fail", "b");
        }
        String xid = xidOf("ec_dtx_fail");
        assertEquals(Arrays.asList("fail", "b"), Branch.params());
        // The transaction ends at status 3; only the failed branch differs from the 2 of the
        // other, and its action log holds result -1.
        assertEquals("3", txStatus(xid));
        assertEquals(Arrays.asList("3", "2"), branchStatuses(xid));
        assertEquals(Arrays.asList("-1"), col(DBRoute.base, "SELECT fresult FROM t_cbs_dtx_action_log"
                + " WHERE fxid = ? AND fbranch_id = ?", xid, Branch.RUNS.get(0)[1]));
    }

    @Test
    public void concurrentTransactionsEachRunTheirBranches() throws InterruptedException {
        // 8 threads times 100 rounds, each round its own transaction with one branch, so 800 runs
        // and no thrown error are expected.
        assertEquals(Collections.emptyList(), inThreads(8, 100, () -> {
            try (DTXHandle h = DTX.requiresNew("ec_dtx_concurrent", BIZ, true)) {
                // No business row and an empty biz id; only the branch matters here.
                h.register("kd", "test", Branch.class.getName(), new P("c"), null, "");
            }
        }));
        assertEquals(8 * 100, Branch.RUNS.size());
    }

    @Test
    public void asyncCommitRunsOnBackgroundThread() throws InterruptedException {
        try (DTXHandle h = DTX.requiresNew("ec_dtx_async")) {
            business(h, 4, "a", "b");
        }
        // Polls for up to 100 times 50 ms, about five seconds, until both runs are recorded.
        for (int i = 0; i < 100 && Branch.RUNS.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("a", "b"), Branch.params());
        // The thread that ran the first branch is not the test thread.
        assertNotEquals(Thread.currentThread().getName(), Branch.RUNS.get(0)[2]);
    }
}
