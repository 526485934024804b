/*
 * Calls two overloads of ECServiceHelper.execute, one without a route argument and one with route
 * ec_helper_biz. It then checks the branch parameters, the status and the local tx log rows of
 * each transaction, and the stored branch code. A third test makes the call with no surrounding
 * handle and expects a failure that leaves no DTX and runs no branch. clean calls DTXTest.reset
 * after each test.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import static kd.bos.kdtx.sdk.session.DTXTest.APP_SERVICE;
import static kd.bos.kdtx.sdk.session.DTXTest.col;
import static kd.bos.kdtx.sdk.session.DTXTest.txStatus;
import static kd.bos.kdtx.sdk.session.DTXTest.xidOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.sdk.session.DTXTest;
import kd.bos.kdtx.sdk.session.DTXTest.Branch;
import kd.bos.kdtx.sdk.session.DTXTest.P;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class ECServiceHelperTest {

    @BeforeClass
    public static void registerService() {
        DTXTest.createBizTable();
    }

    @After
    public void clean() {
        DTXTest.reset();
    }

    @Test
    public void registersAndCommitsOnDefaultAndGivenRoute() {
        try (TXHandle tx = TX.requiresNew()) {
            ECServiceHelper.execute("ec_helper_scm", "ec_helper_branch", "bos", "bos", APP_SERVICE, new P("scm"));
        }
        try (TXHandle tx = TX.requiresNew()) {
            ECServiceHelper.execute("ec_helper_route", null, "bos", "bos", "ec_helper_biz", APP_SERVICE, new P("route"));
        }
        assertEquals(Arrays.asList("scm", "route"), Branch.params());
        // Each pair holds a scene and the route key its local log row is expected on. The call
        // made without a route is expected on route scm.
        String[][] cases = {{"ec_helper_scm", "scm"}, {"ec_helper_route", "ec_helper_biz"}};
        for (String[] c : cases) {
            String xid = xidOf(c[0]);
            assertEquals("2", txStatus(xid));
            // Exactly one local log row per xid is expected on that route.
            assertEquals(1, col(DBRoute.of(c[1]), "SELECT FSEQ FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ?", xid).size());
        }
        // Only the first call passes a branch code. It is stored as the branch row's fbranch_code.
        assertEquals(Arrays.asList("ec_helper_branch"), col(DBRoute.base,
                "SELECT fbranch_code FROM t_cbs_dtx_branch WHERE fxid = ?", xidOf("ec_helper_scm")));
    }

    @Test
    public void failsOutsideLocalTransaction() {
        try {
            ECServiceHelper.execute("ec_helper_notx", null, "bos", "bos", APP_SERVICE, new P("x"));
            fail("registered outside a local transaction");
        } catch (RuntimeException e) {
            assertFalse(ECGlobalSession.isExistDtx());
            assertTrue(Branch.RUNS.isEmpty());
        }
    }
}
