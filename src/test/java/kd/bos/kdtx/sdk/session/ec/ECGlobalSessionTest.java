/*
 * Drives ECGlobalSession's static API directly inside TX.requiresNew blocks, without a DTXHandle.
 * Each test begins a session, registers branches, sets business info, a callback or process mode,
 * and then lets the local transaction end. It reuses DTXTest's route, Branch recorder, query
 * helpers and reset(), and asserts on coordinator rows in the base route. The cases cover explicit
 * commit and end, async commit, a global error, an inner combined session under an outer one, and
 * the error codes register raises.
 */
package kd.bos.kdtx.sdk.session.ec;

import static kd.bos.kdtx.sdk.session.DTXTest.APP_SERVICE;
import static kd.bos.kdtx.sdk.session.DTXTest.BIZ;
import static kd.bos.kdtx.sdk.session.DTXTest.col;
import static kd.bos.kdtx.sdk.session.DTXTest.txStatus;
import static kd.bos.kdtx.sdk.session.DTXTest.xidOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.session.DTXTest;
import kd.bos.kdtx.sdk.session.DTXTest.Branch;
import kd.bos.kdtx.sdk.session.DTXTest.P;

public class ECGlobalSessionTest {

    /**
     * The result field is static and volatile, so a result delivered on another thread is visible
     * to the test thread; clean() resets it.
     */
    static class Callback implements DTXCallback {
        static volatile DtxResult result;

        @Override
        public void callback(DtxResult dtxResult) {
            result = dtxResult;
        }
    }

    /**
     * Delegates so the app-factory mapping and t_ec_demo exist even when this class runs alone.
     */
    @BeforeClass
    public static void createBizTable() {
        DTXTest.createBizTable();
    }

    @After
    public void clean() {
        DTXTest.reset();
        Callback.result = null;
    }

    private static void write(long id) {
        DB.execute(BIZ, "INSERT INTO t_ec_demo (fid) VALUES (?)", id);
    }

    /**
     * Registers through the app-factory name with an empty biz id.
     */
    private static void register(String v) {
        ECGlobalSession.register("bos", "bos", APP_SERVICE, new P(v), null, "");
    }

    @Test
    public void commitsWithTheLocalTransaction() {
        try (TXHandle tx = TX.requiresNew()) {
            // Begun inside the local transaction, before any business write.
            ECGlobalSession.begin("ec_gs_commit", BIZ);
            assertTrue(ECGlobalSession.isExistDtx());
            write(21);
            register("a");
            ECGlobalSession.setBusinessType("ec_order");
            ECGlobalSession.setBusinessInfo(Arrays.asList("o1", "o2"));
            ECGlobalSession.setCallback("bos", new Callback());
            ECGlobalSession.setProcessMode(true, true);
            // txCommit and end are called before the local transaction closes; the branch still
            // runs exactly once and the callback receives the final result.
            ECGlobalSession.txCommit();
            ECGlobalSession.end();
        }
        String xid = xidOf("ec_gs_commit");
        // After end the thread no longer reports an open DTX.
        assertFalse(ECGlobalSession.isExistDtx());
        assertEquals(Arrays.asList("a"), Branch.params());
        assertEquals(Arrays.asList("o1", "o2"), col(DBRoute.base, "SELECT fbusiness_id FROM t_cbs_dtx_business"
                + " WHERE fxid = ? AND fbusiness_type = 'ec_order' ORDER BY fbusiness_id", xid));
        assertEquals(xid, Callback.result.getXid());
        assertTrue(Callback.result.isSuccess());
        assertEquals(2, Callback.result.getStatus());
        // The business type ends with its transaction: the next one must set its own.
        try {
            ECGlobalSession.setBusinessInfo(Arrays.asList("o3"));
            fail("business type carried over");
        } catch (KdtxException expected) {
        }
    }

    @Test
    public void businessTypeFromTheScene() {
        // The scene row starts without a business type, so the first setBusinessInfo must fail.
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode) VALUES (7001, 'ec_gs_cfg')");
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.begin("ec_gs_cfg", BIZ);
            write(27);
            register("a");
            try {
                ECGlobalSession.setBusinessInfo(Arrays.asList("cfg-1"));
                fail("no business type on the scene");
            } catch (KdtxException expected) {
                assertTrue(expected.getMessage().startsWith("businessType should be setted"));
            }
            // Updated while the session is open, and the next call succeeds, so the type is read
            // at call time rather than at begin.
            DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_tx_scenes SET fbusiness_type = 'cfgtype' WHERE fid = 7001");
            ECGlobalSession.setBusinessInfo(Arrays.asList("cfg-1"));
        }
        assertEquals(Arrays.asList("cfgtype"), col(DBRoute.base, "SELECT fbusiness_type FROM t_cbs_dtx_business"
                + " WHERE fxid = ? AND fbusiness_id = 'cfg-1'", xidOf("ec_gs_cfg")));
    }

    @Test
    public void setAsyncCommitsOnBackgroundThread() throws InterruptedException {
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.begin("ec_gs_async", BIZ);
            write(22);
            register("a");
            // Used instead of txCommit and end; the branch runs after the block, on another
            // thread.
            ECGlobalSession.setAsync(true);
        }
        // Waits up to 100 times 50 ms for the first run.
        for (int i = 0; i < 100 && Branch.RUNS.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("a"), Branch.params());
        assertNotEquals(Thread.currentThread().getName(), Branch.RUNS.get(0)[2]);
    }

    @Test
    public void globalErrorRollsBackAtEnd() {
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.begin("ec_gs_error", BIZ);
            write(23);
            register("a");
            // With a global error set, end(false) leaves the transaction at status 5 and no branch
            // runs, the same outcome as an explicit rollback in DTXTest.
            ECGlobalSession.setGlobalError("business check failed");
            ECGlobalSession.end(false);
        }
        assertTrue(Branch.RUNS.isEmpty());
        assertEquals("5", txStatus(xidOf("ec_gs_error")));
    }

    /** A combined transaction is suspended under the business transaction and ends with it. */
    private static void combination(String scene, long id, boolean rollback) {
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.begin(scene + "_outer", BIZ);
            write(id);
            register("outer");
            if (rollback) {
                // async commit only: the suspended session must roll back with its own (sync) flag
                ECGlobalSession.setProcessMode(false, true);
            }
            // A COMBINATION begin while the outer session is open creates a second xid instead of
            // failing like DTXTest's nested requiresNew.
            ECGlobalSession.begin(scene + "_inner", BIZ, GlobalSessionType.COMBINATION);
            register("inner");
            if (rollback) {
                // Marking only the local transaction is enough to roll back both sessions.
                tx.markRollback();
            }
        }
        String outer = xidOf(scene + "_outer");
        String inner = xidOf(scene + "_inner");
        assertNotEquals(outer, inner);
        assertEquals(rollback ? "5" : "2", txStatus(outer));
        assertEquals(rollback ? "5" : "2", txStatus(inner));
        // On commit the inner branch runs before the outer one.
        assertEquals(rollback ? Arrays.asList() : Arrays.asList("inner", "outer"), Branch.params());
    }

    @Test
    public void combinationCommitsBoth() {
        combination("ec_gs_comb_commit", 24, false);
    }

    @Test
    public void combinationRollsBackBoth() {
        combination("ec_gs_comb_rollback", 25, true);
    }

    private static void assertRegisterFails(String code, String cloudId) {
        try {
            ECGlobalSession.register(cloudId, "bos", APP_SERVICE, new P("x"), null, "");
            fail("register should fail with " + code);
        } catch (DtxSdkException e) {
            assertEquals(code, e.getErrorCode().getCode());
        }
    }

    @Test
    public void registerErrors() {
        // The order matters: with no session the code is KDTX-0005, with a session but no local
        // transaction KDTX-0006, and with a transaction but an empty cloud id KDTX-0008.
        assertRegisterFails("KDTX-0005", "bos");
        // This session is never ended here; clean() clears the thread-local state.
        ECGlobalSession.begin("ec_gs_errors", BIZ);
        assertRegisterFails("KDTX-0006", "bos");
        try (TXHandle tx = TX.requiresNew()) {
            write(26);
            assertRegisterFails("KDTX-0008", "");
        }
        // None of the refused registrations leaves a branch that runs.
        assertTrue(Branch.RUNS.isEmpty());
    }
}
