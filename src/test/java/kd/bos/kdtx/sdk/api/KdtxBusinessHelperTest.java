/*
 * Drives real EC transactions through DTX.requiresNew, each with two registered branches. It then
 * checks KdtxBusinessHelper's log queries, its argument checks, its manual retry and its
 * per-business-id queries of branch execution info. run sets the static carrierDown flag for one
 * transaction, so that ShipService throws only during that transaction, and returns the xid found
 * for the business id. status reads the transaction row for an xid. startHost starts the client
 * register service once for the class, and clean removes the DtxContext after each test.
 */
package kd.bos.kdtx.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;

/**
 * KdtxBusinessHelper over EC transactions that really ran: each has a branch that always succeeds
 * and a shipping branch that fails while the carrier is down, both with the business ids.
 */
public class KdtxBusinessHelperTest {

    private static final String SCENE = "kbh_scene";

    /**
     * Volatile, so a branch that runs on another thread sees the current value. Only run sets it,
     * and its finally block always sets it back to false.
     */
    static volatile boolean carrierDown;

    public static class NoteService extends EventualConsistencyService {
        /**
         * Counts every execute call, across all tests. The retry test compares the count before
         * and after the retry to show that the branch which already succeeded did not run again.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            RUNS.incrementAndGet();
            return null;
        }
    }

    public static class ShipService extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            if (carrierDown) {
                throw new IllegalStateException("carrier down");
            }
            return null;
        }
    }

    @BeforeClass
    public static void startHost() {
        new KdtxClientRegisterService().start();
    }

    @After
    public void clean() {
        kd.bos.kdtx.common.context.DtxContext.remove();
    }

    /** Runs one transaction and returns its xid; the carrier is up again afterwards. */
    private static String run(boolean failing, String bizId) {
        carrierDown = failing;
        // The tests expect both branches to have run by the time this block closes. With
        // carrierDown set, the transaction is already COMMIT_FAILED when run returns.
        try (DTXHandle dtx = DTX.requiresNew(SCENE, DBRoute.of("kbh_biz"), true)) {
            dtx.register("bos", "bos", NoteService.class.getName(), null, null, Collections.singletonList(bizId));
            dtx.register("bos", "bos", ShipService.class.getName(), null, null, Collections.singletonList(bizId));
        } finally {
            carrierDown = false;
        }
        // ORDER BY fid DESC followed by a single rs.next() takes the row with the largest fid.
        // When one business id has two transactions, as kbh-4 does, each run call therefore
        // returns the xid of the row with the largest fid. The result is null when no row exists.
        return DB.query(DBRoute.base, "SELECT fxid FROM t_cbs_dtx_business WHERE fbusiness_id = ? ORDER BY fid DESC",
                new Object[]{bizId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static int status(String xid) {
        // -1 stands for a missing transaction row.
        return DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[]{xid},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    public void queryTxLogInfoGivesTheLogRowsOfTheTransactionsOfTheId() {
        String xid = run(false, "kbh-1");

        List<TxLogInfo> logs = KdtxBusinessHelper.queryTxLogInfo(SCENE, "kbh-1");
        assertTrue(logs.stream().allMatch(l -> xid.equals(l.getXid())));
        assertTrue(logs.stream().anyMatch(l -> l.getActionType() == ActionType.TX_COMMIT.getCode() && l.getResult() == 1));
        // There are two BRANCH_COMMIT rows, one per registered branch, because the carrier was up
        // for this run.
        assertEquals(2, logs.stream().filter(l -> l.getActionType() == ActionType.BRANCH_COMMIT.getCode()).count());
        // The same business id under another scene finds nothing, so the scene filters the rows.
        assertTrue(KdtxBusinessHelper.queryTxLogInfo("other_scene", "kbh-1").isEmpty());

        // The one-argument overload is not limited to one scene and groups rows by xid. Here it
        // yields only this transaction, with as many rows as the scene-filtered query returned.
        Map<String, List<TxLogInfo>> byXid = KdtxBusinessHelper.queryTxLogInfo("kbh-1");
        assertEquals(Collections.singleton(xid), byXid.keySet());
        assertEquals(logs.size(), byXid.get(xid).size());
    }

    @Test
    public void queryTxLogInfoRejectsAnEmptyArgument() {
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfo("", "kbh-1"));
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfo(SCENE, null));
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfo(""));
    }

    @Test
    public void manuallyRetryReRunsOnlyTheFailedBranch() {
        String xid = run(true, "kbh-2");
        assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), status(xid));
        int notes = NoteService.RUNS.get();

        // The retry is addressed by scene and business id. The NoteService count stays the same,
        // so only ShipService ran again, this time with the carrier up.
        assertTrue(KdtxBusinessHelper.manuallyRetry(SCENE, "kbh-2").isSuccess());
        assertEquals(GlobalTxStatus.COMMITTED.getCode(), status(xid));
        assertEquals(notes, NoteService.RUNS.get());

        // A business id with no transaction gives null rather than a failed response.
        assertNull(KdtxBusinessHelper.manuallyRetry(SCENE, "kbh-none"));
    }

    @Test
    public void queryUncompletedKeepsOnlyUnfinishedBranchesOfUnfinishedTransactions() {
        String committed = run(false, "kbh-4");
        // Both transactions carry kbh-4, one committed and one failed, so the query over all
        // branches sees two xids.
        String failed = run(true, "kbh-4");

        Map<String, List<BranchExecuteInfo>> all = KdtxBusinessHelper.queryRelativeTxBranchExecuteInfos("kbh-4");
        assertEquals(new HashSet<>(Arrays.asList(committed, failed)), all.keySet());
        assertEquals(2, all.get(failed).size());

        // Only the failed transaction remains. Of its two branches only ShipService is left, still
        // COMMIT_FAILED because nothing retried it.
        Map<String, List<BranchExecuteInfo>> open = KdtxBusinessHelper.queryUncompletedRelativeTxBranchExecuteInfos("kbh-4");
        assertEquals(Collections.singleton(failed), open.keySet());
        BranchExecuteInfo branch = open.get(failed).get(0);
        assertEquals(1, open.get(failed).size());
        assertEquals(ShipService.class.getName(), branch.getResource());
        assertEquals(BranchStatus.COMMIT_FAILED.getCode(), branch.getBranchStatus());
    }
}
