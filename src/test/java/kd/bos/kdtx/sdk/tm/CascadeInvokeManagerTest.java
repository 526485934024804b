/*
 * Tests CascadeInvokeManager.invokeCascade from inside a running eventual-consistency branch.
 * runParent opens a new global transaction, writes a document row and registers Parent, whose
 * execute hands its own branch id to the test's Body, and the body invokes Child services as
 * cascaded children. Each test then reads the branch, action-log and transaction rows from the
 * base database to check status, sequence and result. Parent.body, Child.RUNS, Child.down and the
 * cascade-level property are static state shared by all tests, cleared in reset after each one.
 */
package kd.bos.kdtx.sdk.tm;

import static kd.bos.kdtx.sdk.session.DTXTest.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.kdtx.sdk.entity.BranchParam;
import kd.bos.kdtx.sdk.exception.CommitDtxException;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;

/**
 * An EC branch that, while it runs, invokes cascaded children through CascadeInvokeManager.
 */
public class CascadeInvokeManagerTest {

    /**
     * Business rows go to their own H2 database, apart from the base database that holds the
     * transaction tables.
     */
    private static final DBRoute ROUTE = DBRoute.of("cascade_biz");

    /**
     * Declared to throw Exception so that a failure inside the body leaves Parent.execute and
     * fails the parent branch.
     */
    interface Body {
        void run(String parentBranchId) throws Exception;
    }

    /**
     * The name alone decides what Child does.
     */
    public static class Item extends CommonParam {
        private static final long serialVersionUID = 1L;
        String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }
    }

    /** The root branch: runs the test's body with its own branch id. */
    public static class Parent extends EventualConsistencyService {
        /**
         * Static so the test can reach the same body as whatever Parent instance runs it;
         * runParent sets it before the transaction begins.
         */
        static Body body;

        @Override
        public DtxResponse execute(Object param, Object lastReturn) throws Exception {
            // The branch id read from the thread context here is the one the cascaded children
            // must carry as their parent branch id.
            body.run(KdtxRequestContext.get().getBranchId());
            return null;
        }
    }

    /** A child: records its param and the branch id it runs as; "bad" throws, "flaky" while down. */
    public static class Child extends EventualConsistencyService {
        /**
         * Each entry is name@branchId in run order, so a test can match it against the branch ids
         * in the table.
         */
        static final List<String> RUNS = new ArrayList<>();
        static boolean down;

        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            String name = ((Item) param).name;
            RUNS.add(name + "@" + KdtxRequestContext.get().getBranchId());
            // "bad" fails on every run, while "flaky" fails only while down is set, which lets a
            // later manual retry succeed.
            if ("bad".equals(name) || ("flaky".equals(name) && down)) {
                throw new IllegalStateException("child failed");
            }
            if ("flaky".equals(name)) {
                // This write happens only on a run that does not throw, so counting the row shows
                // how many successful runs there were.
                DB.execute(ROUTE, "INSERT INTO cascade_doc VALUES (?)", "flaky-write");
            }
            CommonDtxResponse response = new CommonDtxResponse();
            // Tests look for this message in the child's fresult column.
            response.setMessage("done-" + name);
            return response;
        }
    }

    @BeforeClass
    public static void createTable() {
        // The in-memory database lives as long as the JVM, so rows survive between tests; each
        // test uses its own document id because fid is the primary key.
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS cascade_doc (fid VARCHAR(50) PRIMARY KEY)");
    }

    @After
    public void reset() {
        // Restores the default cascade level after checksRefuseWithTheirCodes lowers it to 1.
        System.clearProperty(DtxConfig.CASCADE_LEVEL);
        Child.RUNS.clear();
        Parent.body = null;
        Child.down = false;
    }

    private static BranchParam child(String cloudId, String appId, String service, String name) {
        return new BranchParam.BranchParamBuilder().cloudId(cloudId).appId(appId).serviceName(service)
                .param(new Item(name)).build();
    }

    private static BranchParam child(String name) {
        // Every default child shares cloud "cc" and app "ca"; only the name changes.
        return child("cc", "ca", Child.class.getName(), name);
    }

    /** A real EC transaction with one Parent branch, committed synchronously; returns the xid. */
    private static String runParent(String doc, Body body) {
        Parent.body = body;
        String xid;
        try (DTXHandle h = DTX.requiresNew("cascade_scene", true)) {
            DB.execute(ROUTE, "INSERT INTO cascade_doc VALUES (?)", doc);
            // The last argument is the document id, the same value manuallyRetry later passes with
            // the scene name.
            h.register("cc", "ca", Parent.class.getName(), new Item(doc), null, doc);
            // Read inside the block while this transaction is still current on the thread.
            xid = KdtxRequestContext.get().getXid();
        }
        return xid;
    }

    /**
     * Reads from base, where the transaction tables live, and copies each row's 1-based JDBC
     * columns into a 0-based array.
     */
    private static List<Object[]> rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Object[]> ret = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                ret.add(row);
            }
            return ret;
        });
    }

    /**
     * An exception without a DtxSdkException code comes back as its toString, so an unexpected
     * failure shows up as such in the compared list.
     */
    private static String code(Exception e) {
        return e instanceof DtxSdkException && ((DtxSdkException) e).getErrorCode() != null
                ? ((DtxSdkException) e).getErrorCode().getCode() : e.toString();
    }

    @Test
    public void branchCommitsTwoChildren() {
        List<String> parentAfter = new ArrayList<>();
        String[] parent = new String[1];
        String xid = runParent("d1", p -> {
            parent[0] = p;
            for (long seq = 1; seq <= 2; seq++) {
                CascadeInvokeManager.invokeCascade(child("n" + seq), seq);
                // The id recorded after each call must still be the parent's, which shows that the
                // call restores the parent's branch id in the context.
                parentAfter.add(KdtxRequestContext.get().getBranchId());
            }
        });

        assertEquals(Arrays.asList(parent[0], parent[0]), parentAfter);
        List<Object[]> kids = rows("SELECT fbranch_id, fchild_seq, fstatus, fresult FROM t_cbs_dtx_branch"
                + " WHERE fxid = ? AND fparent_branch_id = ? ORDER BY fchild_seq", xid, parent[0]);
        assertEquals(2, kids.size());
        List<String> expectedRuns = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Object[] kid = kids.get(i);
            // fchild_seq holds the seq passed to invokeCascade: 1 for n1, 2 for n2.
            assertEquals((long) i + 1, ((Number) kid[1]).longValue());
            assertEquals(BranchStatus.COMMITTED.getCode(), ((Number) kid[2]).intValue());
            assertTrue(String.valueOf(kid[3]).contains("done-n" + (i + 1)));
            expectedRuns.add("n" + (i + 1) + "@" + kid[0]);
            // Exactly one successful cascade-commit log row exists for each child.
            assertEquals(1, rows("SELECT fid FROM t_cbs_dtx_action_log WHERE fxid = ? AND fbranch_id = ? AND faction_type = ? AND fresult = 1",
                    xid, kid[0], ActionType.CASCADE_BRANCH_COMMIT.getName()).size());
        }
        assertEquals(expectedRuns, Child.RUNS);
    }

    @Test
    public void failingChildEndsCommitFailed() {
        List<Exception> errors = new ArrayList<>();
        String xid = runParent("d2", p -> {
            // The failure is caught here so the parent branch itself finishes; only the child ends
            // COMMIT_FAILED.
            try {
                CascadeInvokeManager.invokeCascade(child("bad"), 1L);
            } catch (Exception e) {
                errors.add(e);
            }
        });

        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof CommitDtxException);
        assertEquals(Arrays.asList(BranchStatus.COMMIT_FAILED.getCode()), statusesOfChildren(xid));
    }

    @Test
    public void manualRetryRunsTheFailedChildAgain() {
        new KdtxClientRegisterService().start();
        Child.down = true;
        // down is set only for this run, so the child fails during the commit and is cleared
        // before the retry.
        String xid = runParent("d5", p -> CascadeInvokeManager.invokeCascade(child("flaky"), 1L));
        Child.down = false;

        assertTrue(KdtxBusinessHelper.manuallyRetry("cascade_scene", "d5").isSuccess());
        // The transaction row and the root branch, whose parent id is empty, both end with status
        // "2".
        assertEquals(Arrays.asList("2", "2"), col(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?"
                + " UNION ALL SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? AND fparent_branch_id = ''", xid, xid));
        String kids = " WHERE b.fxid = ? AND b.fchild_seq = 1";
        // Seq 1 now has two rows ordered by fseq: the failed first attempt and the retried one,
        // whose status matches the committed transaction's.
        assertEquals(Arrays.asList("8", "2"), col(DBRoute.base, "SELECT b.fstatus FROM t_cbs_dtx_branch b" + kids + " ORDER BY b.fseq", xid));
        // Only the retried row carries done-flaky, and exactly one action-log row with trigger
        // type "3" is joined to it.
        assertEquals(Arrays.asList("3"), col(DBRoute.base, "SELECT a.ftrigger_type FROM t_cbs_dtx_branch b JOIN t_cbs_dtx_action_log a"
                + " ON a.fbranch_id = b.fbranch_id" + kids + " AND b.fresult LIKE '%done-flaky%'", xid));
        // The failed run threw before writing, so only the retry wrote the row.
        assertEquals(Arrays.asList("1"), col(ROUTE, "SELECT COUNT(*) FROM cascade_doc WHERE fid = 'flaky-write'"));
    }

    private static List<Integer> statusesOfChildren(String xid) {
        List<Integer> ret = new ArrayList<>();
        // A child is any branch with a non-empty parent branch id; the root's parent id is ''.
        for (Object[] row : rows("SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? AND fparent_branch_id <> ''", xid)) {
            ret.add(((Number) row[0]).intValue());
        }
        return ret;
    }

    @Test
    public void checksRefuseWithTheirCodes() {
        List<String> codes = new ArrayList<>();
        String xid = runParent("d3", p -> {
            // seq 2 is accepted; each later entry breaks one check: seq 0, seq 2 again, seq 1
            // after 2, then empty cloud, app and service ids.
            CascadeInvokeManager.invokeCascade(child("live"), 2L);
            Object[][] bad = {
                    {child("s0"), 0L}, {child("same"), 2L}, {child("less"), 1L},
                    {child("", "ca", Child.class.getName(), "x"), 3L},
                    {child("cc", "", Child.class.getName(), "x"), 3L},
                    {child("cc", "ca", "", "x"), 3L}};
            for (Object[] b : bad) {
                codes.add(tryInvoke((BranchParam) b[0], (Long) b[1]));
            }
            // With the limit lowered to 1, the otherwise valid seq 3 below fails with the level
            // error instead.
            System.setProperty(DtxConfig.CASCADE_LEVEL, "1");
            codes.add(tryInvoke(child("deep"), 3L));
        });
        // outside any transaction: no xid; in a transaction but outside a branch: no parent branch id
        codes.add(tryInvoke(child("noxid"), 1L));
        try (DTXHandle h = DTX.requiresNew("cascade_scene", true)) {
            DB.execute(ROUTE, "INSERT INTO cascade_doc VALUES (?)", "d4");
            h.register("cc", "ca", Child.class.getName(), new Item("root"));
            codes.add(tryInvoke(child("noparent"), 1L));
        }

        assertEquals(Arrays.asList(DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_START_ERROR,
                DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_SAME_ERROR,
                DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_LESS_ERROR,
                DtxErrorCodeConstants.INVOKE_CASCADE_CLOUDID_EMPTY,
                DtxErrorCodeConstants.INVOKE_CASCADE_APPID_EMPTY,
                DtxErrorCodeConstants.INVOKE_CASCADE_SERVICENAME_EMPTY,
                DtxErrorCodeConstants.INVOKE_CASCADE_LEVEL_ERROR,
                DtxErrorCodeConstants.INVOKE_CASCADE_XID_EMPTY,
                DtxErrorCodeConstants.INVOKE_CASCADE_PARENTBRANCHID_EMPTY).toString(), names(codes));
        // Only "live" created a child row; none of the refused calls left a branch behind.
        assertEquals(Arrays.asList(BranchStatus.COMMITTED.getCode()), statusesOfChildren(xid));
    }

    private static String tryInvoke(BranchParam param, Long seq) {
        try {
            CascadeInvokeManager.invokeCascade(param, seq);
            // Returning "accepted" puts a call that should have failed into the list, where the
            // comparison catches it.
            return "accepted";
        } catch (Exception e) {
            return code(e);
        }
    }

    private static String names(List<String> codes) {
        List<Object> ret = new ArrayList<>();
        for (String c : codes) {
            // Known codes become their enum constants so the list prints like the expected enum
            // list; an unknown code stays as text.
            DtxErrorCodeConstants k = DtxErrorCodeConstants.valueOfCode(c);
            ret.add(k == null ? c : k);
        }
        return ret.toString();
    }
}
