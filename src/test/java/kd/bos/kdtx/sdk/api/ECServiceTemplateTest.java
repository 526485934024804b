/*
 * Runs ECServiceTemplate over a business callback and two branch parameters, then checks the
 * returned value, the parameters that Branch.params() reports, the transaction status and the
 * business table. Every test goes through run, which builds the same pair of branches for its own
 * scene. clean calls DTXTest.reset after each test, so runs recorded by one test are not seen by
 * the next.
 */
package kd.bos.kdtx.sdk.api;

import static kd.bos.kdtx.sdk.session.DTXTest.APP_SERVICE;
import static kd.bos.kdtx.sdk.session.DTXTest.BIZ;
import static kd.bos.kdtx.sdk.session.DTXTest.col;
import static kd.bos.kdtx.sdk.session.DTXTest.txStatus;
import static kd.bos.kdtx.sdk.session.DTXTest.xidOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.kdtx.sdk.entity.BranchParam;
import kd.bos.kdtx.sdk.session.DTXTest;
import kd.bos.kdtx.sdk.session.DTXTest.Branch;
import kd.bos.kdtx.sdk.session.DTXTest.P;
import kd.bos.kdtx.sdk.util.ECUtil;

public class ECServiceTemplateTest {

    /** Writes the business row; an id below 0 fails after writing. */
    static class Business implements BusinessServiceCallBack<String, Long> {
        @Override
        public String doBusiness(Long id) {
            // The row is written before the sign check and uses the absolute value, so id -42
            // writes fid 42 and then throws. The failure test looks for fid 42 to see whether the
            // write survived.
            DB.execute(BIZ, "INSERT INTO t_ec_demo (fid) VALUES (?)", Math.abs(id));
            if (id < 0) {
                throw new IllegalStateException("business failed");
            }
            return "done" + id;
        }
    }

    @BeforeClass
    public static void createBizTable() {
        DTXTest.createBizTable();
    }

    @After
    public void clean() {
        DTXTest.reset();
    }

    private static String run(String scene, long id) throws Exception {
        List<BranchParam> branches = Arrays.asList(
                ECUtil.createBranchDtxParam(APP_SERVICE, "bos", "bos", new P("t1"), "tb1"),
                ECUtil.createBranchDtxParam(Branch.class.getName(), "kd", "test", new P("t2"), "tb2"));
        // The callback's return value is what run returns, for example "done41" for id 41. The
        // false flag goes to doService as given.
        return new ECServiceTemplate<String, Long>(id, scene, BIZ, branches).doService(new Business(), false);
    }

    @Test
    public void returnsResultAndRunsBranches() throws Exception {
        assertEquals("done41", run("ec_tpl_commit", 41));
        assertEquals(Arrays.asList("t1", "t2"), Branch.params());
        assertEquals("2", txStatus(xidOf("ec_tpl_commit")));
    }

    @Test
    public void failingBusinessRollsBackAndRunsNoBranch() throws Exception {
        try {
            run("ec_tpl_fail", -42);
            fail("the business error must reach the caller");
        } catch (IllegalStateException expected) {
        }
        // The row for -42 is absent even though the INSERT ran, so the failing business left no
        // row behind.
        assertTrue(col(BIZ, "SELECT fid FROM t_ec_demo WHERE fid = 42").isEmpty());
        assertTrue(Branch.RUNS.isEmpty());
    }
}
