/*
 * Exercises TCCGlobalSession's try, confirm and cancel flow on the tcc6_biz route. beginBiz opens
 * a local transaction, writes a row, begins a synchronous TCC session and returns the handle. Each
 * Try runs the service's try at once, and closing the handle confirms every tried branch on commit
 * or cancels them on rollback. The services record each phase in calls, and Svc keeps the xid and
 * branch id of its latest try in statics for later assertions. Helpers count rows in the
 * base-route coordinator tables and in T_DTX_LOCAL_TCC on the business route.
 */
package kd.bos.kdtx.sdk.session.tcc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.kdtx.sdk.api.TCCServiceNoTry;
import kd.bos.kdtx.sdk.api.TCCServiceOnlyConfirm;

public class TCCGlobalSessionTest {

    /**
     * Synchronized so phases running on other threads can add while the test reads; cleared before
     * each test.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * xid and branchId are overwritten by each Svc try and are not reset, so a test reads them
     * only after its own try.
     */
    static String xid;
    static String branchId;
    static DtxResult result;

    public static class P implements Param {
        public String v;
        public P() {
        }
        P(String v) {
            this.v = v;
        }
    }

    public static class Svc extends TCCAdapterService {
        /**
         * The boom check comes before the record, so a failing try leaves nothing in calls.
         */
        public void Try(Object p) throws Exception {
            xid = KdtxRequestContext.get().getXid();
            branchId = KdtxRequestContext.get().getBranchId();
            if ("boom".equals(((P) p).v)) throw new IllegalStateException("boom");
            calls.add("try:" + ((P) p).v);
            // Each successful try leaves one t_cbs_dtx_tcc_branchdata row; both commit and
            // rollback remove them.
            saveData(((P) p).v);
        }
        public DtxResponse confirm(Object p, Object last) {
            calls.add("confirm:" + ((P) p).v);
            return null;
        }
        public void cancel(Object p) {
            calls.add("cancel:" + ((P) p).v);
        }
    }

    /**
     * No try step, so registering it adds nothing to calls until the transaction ends.
     */
    public static class NoTry extends TCCServiceNoTry {
        public DtxResponse confirm(Object p, Object last) {
            calls.add("confirm:" + ((P) p).v);
            return null;
        }
        public void cancel(Object p) {
            calls.add("cancel:" + ((P) p).v);
        }
    }

    /**
     * No cancel, so a rollback records nothing for it.
     */
    public static class OnlyConfirm extends TCCServiceOnlyConfirm {
        public DtxResponse confirm(Object p, Object last) {
            calls.add("confirm:" + ((P) p).v);
            return null;
        }
    }

    public static class Cb implements DTXCallback {
        public void callback(DtxResult r) {
            result = r;
        }
    }

    @Before
    public void setUp() {
        calls.clear();
        result = null;
    }

    /** Opens a business transaction that has written to the route, and begins TCC (sync). */
    static TXHandle beginBiz() {
        // The caller owns the returned handle and must close it; the write comes before begin, so
        // the session has a route with work on it.
        TXHandle h = TX.required();
        DB.execute(DBRoute.of("tcc6_biz"), "CREATE TABLE IF NOT EXISTS tcc6_t(id BIGINT)");
        DB.execute(DBRoute.of("tcc6_biz"), "INSERT INTO tcc6_t VALUES(1)");
        TCCGlobalSession.begin("tcc6_scene", DBRoute.of("tcc6_biz"), false);
        // Synchronous, so confirm or cancel has already run when the handle's close returns, and
        // the assertions right after it can see the calls.
        TCCGlobalSession.setAsync(false);
        return h;
    }

    static void tryTwo(Class<?> a, Class<?> b) {
        // The Try overload without a scene joins the session beginBiz began.
        TCCGlobalSession.Try("tcc6", "app", a.getName(), new P("a"), null);
        TCCGlobalSession.Try("tcc6", "app", b.getName(), new P("b"), null);
    }

    static int count(String sql, Object... params) {
        // Returns -1 when the query yields no row.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /** The row T_DTX_LOCAL_TCC holds for the xid on the business route, written with the business transaction. */
    static int localTcc(String x) {
        // Counts 1 after commit and 0 after rollback, because the row is written in the business
        // transaction.
        return DB.query(DBRoute.of("tcc6_biz"), "SELECT COUNT(1) FROM T_DTX_LOCAL_TCC WHERE FXID = ?", new Object[]{x},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * No branch row may differ from the status, and exactly one transaction row must carry it,
     * e.g. 2 after commit and 5 after rollback in these tests.
     */
    static void assertStatuses(String x, int status) {
        assertEquals(0, count("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus <> ?", x, status));
        assertEquals(1, count("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ? AND fstatus = ?", x, status));
    }

    @Test
    public void commitConfirmsEveryTriedBranchOnce() {
        String x;
        try (TXHandle h = beginBiz()) {
            tryTwo(Svc.class, Svc.class);
            x = xid;
            assertEquals(Arrays.asList("try:a", "try:b"), calls);
            // Inside the transaction both branches sit at status 0 and both have data rows.
            assertEquals(2, count("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus = 0", x));
            assertEquals(2, count("SELECT COUNT(1) FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ?", x));
        }
        // Confirms run after both tries, in try order.
        assertEquals(Arrays.asList("try:a", "try:b", "confirm:a", "confirm:b"), calls);
        assertEquals(1, localTcc(x));
        assertEquals(0, count("SELECT COUNT(1) FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ?", x));
        assertStatuses(x, 2);
    }

    @Test
    public void rollbackCancelsEveryTriedBranchOnce() {
        String x;
        try (TXHandle h = beginBiz()) {
            tryTwo(Svc.class, Svc.class);
            x = xid;
            h.markRollback();
        }
        assertEquals(Arrays.asList("try:a", "try:b", "cancel:a", "cancel:b"), calls);
        assertEquals(0, localTcc(x));
        assertEquals(0, count("SELECT COUNT(1) FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ?", x));
        assertStatuses(x, 5);
    }

    @Test
    public void tryWithoutBeginBeginsImplicitly() {
        try (TXHandle h = TX.required()) {
            DB.execute(DBRoute.of("tcc6_biz"), "CREATE TABLE IF NOT EXISTS tcc6_t(id BIGINT)");
            DB.execute(DBRoute.of("tcc6_biz"), "INSERT INTO tcc6_t VALUES(2)");
            // The scene form begins a session itself when none is open; setAsync comes after it.
            TCCGlobalSession.Try("tcc6_implicit", "tcc6", "app", Svc.class.getName(), new P("a"), null);
            TCCGlobalSession.setAsync(false);
            // The implicit begin records transaction type 2 under the scene code.
            assertEquals(1, count("SELECT COUNT(1) FROM t_cbs_dtx_transaction t JOIN t_cbs_dtx_tx_scenes s"
                    + " ON t.fscenes_tx_id = s.fid WHERE t.fxid = ? AND s.fcode = 'tcc6_implicit' AND t.ftx_type = 2", xid));
        }
        assertEquals(Arrays.asList("try:a", "confirm:a"), calls);
        assertStatuses(xid, 2);
    }

    @Test
    public void tryErrors() throws Exception {
        // Refused with no local transaction at all.
        try {
            TCCGlobalSession.Try("tcc6_scene", "tcc6", "app", Svc.class.getName(), new P("a"), null);
            fail("outside a local transaction");
        } catch (TCCTryException expected) {
        }
        // Also refused under notSupported.
        try (TXHandle h = TX.notSupported()) {
            TCCGlobalSession.Try("tcc6_scene", "tcc6", "app", Svc.class.getName(), new P("a"), null);
            fail("under notSupported");
        } catch (TCCTryException expected) {
        }
        String x;
        try (TXHandle h = beginBiz()) {
            try {
                // The branch's exception reaches the caller as TCCTryException, after which the
                // test rolls back.
                TCCGlobalSession.Try("tcc6", "app", Svc.class.getName(), new P("boom"), null);
                fail("branch try throws");
            } catch (TCCTryException expected) {
                h.markRollback();
            }
            x = xid;
        }
        // Neither the failed try nor any cancel of it is recorded.
        assertEquals(Collections.emptyList(), calls);
        assertStatuses(x, 5);
        // a branch that is no longer PREPARING refuses its try
        KdtxRequestContext.get().pushTx(x, 2);
        KdtxRequestContext.get().setBranchId(branchId);
        try {
            new Svc().doTry(new P("late"));
            fail("try of a rolled back branch");
        } catch (TCCTryException expected) {
        } finally {
            // Undoes the context changes so later tests on this thread start clean.
            KdtxRequestContext.get().setBranchId(null);
            KdtxRequestContext.popDealedTx(x);
        }
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void noTryAndOnlyConfirmRunOnlyConfirm() {
        String x;
        try (TXHandle h = beginBiz()) {
            tryTwo(NoTry.class, OnlyConfirm.class);
            // Neither service records anything at try time.
            assertEquals(Collections.emptyList(), calls);
        }
        assertEquals(Arrays.asList("confirm:a", "confirm:b"), calls);
        calls.clear();
        try (TXHandle h = beginBiz()) {
            TCCGlobalSession.Try("tcc6", "app", OnlyConfirm.class.getName(), new P("c"), null);
            // Read from the context because OnlyConfirm does not set the static xid.
            x = KdtxRequestContext.get().getXid();
            h.markRollback();
        }
        // The rollback records no call because OnlyConfirm has no cancel.
        assertEquals(Collections.emptyList(), calls);
        assertStatuses(x, 5);
    }

    @Test
    public void lockAndCallback() {
        String x;
        try (TXHandle h = beginBiz()) {
            TCCGlobalSession.Try("tcc6", "app", Svc.class.getName(), new P("a"), null);
            x = xid;
            // Adds one business row per locked id for this xid.
            TCCGlobalSession.lock(Arrays.asList("tcc6_id1", "tcc6_id2"));
            TCCGlobalSession.setCallback("app", new Cb());
        }
        assertEquals(2, count("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_id LIKE 'tcc6_id%'", x));
        // The callback fired with the committed xid and status 2.
        assertNotNull(result);
        assertEquals(x, result.getXid());
        assertTrue(result.isSuccess());
        assertEquals(2, result.getStatus());
    }
}
