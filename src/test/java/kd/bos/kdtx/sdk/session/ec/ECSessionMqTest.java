/*
 * Checks that, with the MQ mode property set, DTX.requiresNew(scene) sends one DtxParas message
 * per registered branch to the PublishManager queue and writes no base-route branch rows. runScene
 * marks a caller branch on the request context and registers three Ship branches. It also checks
 * that closing the handle restores that branch id and moves off the xid; published then picks this
 * xid's messages out of the broker.
 */
package kd.bos.kdtx.sdk.session.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.kdtx.sdk.session.DTXTest;
import kd.bos.mq.MQBroker;

/**
 * EC in MQ mode: DTX.requiresNew(scene) publishes its branches instead of registering them.
 */
public class ECSessionMqTest {

    private static final DBRoute ROUTE = DBRoute.of("ecmq_biz");
    private static final String SCENE = "ecmq_scene";
    private static final String CALLER_BRANCH = "ecmq-caller";

    /**
     * Carried in each message; the test compares its bytes with JsonUtils.serialization of an
     * equal Order.
     */
    public static class Order extends CommonParam {
        private static final long serialVersionUID = 1L;
        String no;

        public Order() {
        }

        Order(String no) {
            this.no = no;
        }
    }

    public static class Ship extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            return null;
        }
    }

    @BeforeClass
    public static void createTable() {
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS ecmq_order (fid VARCHAR(50) PRIMARY KEY)");
    }

    @After
    public void restore() {
        // The mode flag is a global property and the branch id is request-context state, so both
        // are undone after each test.
        System.clearProperty(DtxConfig.MQ_MODE);
        KdtxRequestContext.get().setBranchId(null);
    }

    /** Writes one order, registers three Ship branches and closes; returns the xid. */
    private static String runScene(String prefix) {
        // Set before begin to show that the session neither hands this id to its branches nor
        // loses it on close.
        KdtxRequestContext.get().setBranchId(CALLER_BRANCH);
        String xid;
        try (DTXHandle h = DTX.requiresNew(SCENE)) {
            DB.execute(ROUTE, "INSERT INTO ecmq_order VALUES (?)", prefix);
            for (int i = 0; i < 3; i++) {
                h.register("ecmq", "app" + i, Ship.class.getName(), new Order(prefix + i));
            }
            // Read while the handle is open, because closing changes the context's xid.
            xid = KdtxRequestContext.get().getXid();
        }
        assertEquals(CALLER_BRANCH, KdtxRequestContext.get().getBranchId());
        assertNotEquals(xid, KdtxRequestContext.get().getXid());
        return xid;
    }

    private static List<DtxParas> published(String xid) {
        List<DtxParas> mine = new ArrayList<>();
        // The queue can hold messages from other transactions, so only those whose xid matches are
        // kept, in queue order.
        for (Object m : MQBroker.messages(PublishManager.QUEUE_NAME)) {
            if (m instanceof DtxParas && xid.equals(((DtxParas) m).getXid())) {
                mine.add((DtxParas) m);
            }
        }
        return mine;
    }

    @Test
    public void mqModePublishesEachBranch() {
        System.setProperty(DtxConfig.MQ_MODE, "true");
        String xid = runScene("m");

        List<DtxParas> msgs = published(xid);
        assertEquals(3, msgs.size());
        Set<String> branchIds = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            DtxParas p = msgs.get(i);
            // Queue order follows registration order: message i carries seq i, app i and Order
            // prefix plus i, for example "m1" for the second branch.
            assertEquals(i, p.getSeq());
            assertEquals(3, p.getTotalBranch());
            assertEquals("app" + i, p.getAppId());
            assertArrayEquals(JsonUtils.serialization(new Order("m" + i)), p.getParasBytes());
            // add returns false for a repeat, so every branch id must be distinct.
            assertTrue(branchIds.add(p.getBranchId()));
        }
        assertTrue(!branchIds.contains(CALLER_BRANCH) && !branchIds.contains(null));
        // In MQ mode nothing goes into the base-route branch table.
        assertTrue(DTXTest.col(DBRoute.base, "SELECT fid FROM t_cbs_dtx_branch WHERE fxid = ?", xid).isEmpty());
    }
}
