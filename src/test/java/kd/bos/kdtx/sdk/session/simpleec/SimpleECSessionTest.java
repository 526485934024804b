/*
 * Tests SimpleECSession, created by DtxFactory.createSimpleEc and used inside a TX.required local
 * transaction on the sec_biz route. business() writes an order, registers one message per
 * parameter and returns the xid; the messages run as branches when the local transaction commits.
 * The assertions read the transaction row, the local log on the business route and the business-id
 * rows. A system property caps the in-memory message cache, and two tests set it to 1.
 */
package kd.bos.kdtx.sdk.session.simpleec;

import static kd.bos.kdtx.sdk.session.DTXTest.col;
import static kd.bos.kdtx.sdk.session.DTXTest.inThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.DtxFactory;

public class SimpleECSessionTest {

    private static final DBRoute BIZ = DBRoute.of("sec_biz");
    private static final String SCENE = "sec_scene";
    /**
     * Synchronized because the concurrent test can have several Branch.execute calls adding at
     * once.
     */
    private static final List<Object> ran = Collections.synchronizedList(new ArrayList<>());

    public static class Branch extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            ran.add(param);
            return null;
        }
    }

    public static class Failing extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            throw new IllegalStateException("branch down");
        }
    }

    @BeforeClass
    public static void createTable() {
        DB.execute(BIZ, "CREATE TABLE IF NOT EXISTS sec_order (fid VARCHAR(20))");
    }

    @After
    public void reset() {
        ran.clear();
        // Cleared so a cache limit set by one test does not carry into the next.
        System.clearProperty("kdtx.message.maxCache.size");
    }

    /** Writes an order and registers one message per param; returns the xid. */
    private static String business(boolean rollback, String[] resources, Object... params) {
        // Created before the local transaction opens; register is refused until a transaction has
        // written to a route, as the last test shows.
        SimpleECSession session = DtxFactory.createSimpleEc(SCENE, null);
        try (TXHandle tx = TX.required()) {
            DB.execute(BIZ, "INSERT INTO sec_order VALUES (?)", "o1");
            for (int i = 0; i < params.length; i++) {
                // Every message carries biz ids a and b, so the DISTINCT query below sees two ids
                // however many messages were sent.
                session.register("bos", "bos", resources[i], params[i], Arrays.asList("a", "b"));
            }
            if (rollback) {
                tx.markRollback();
            }
            // Read inside the block; try-with-resources closes the handle after the return value
            // is taken, and that close commits or rolls back.
            return session.getXid();
        }
    }

    private static String[] branches(int n) {
        String[] r = new String[n];
        Arrays.fill(r, Branch.class.getName());
        return r;
    }

    /**
     * Returns null when the xid has no transaction row.
     */
    private static int[] txRow(String xid) {
        return DB.query(DBRoute.base, "SELECT ftx_type, fstatus, fsecondstatus FROM t_cbs_dtx_transaction WHERE fxid = ?",
                new Object[]{xid}, rs -> rs.next() ? new int[]{rs.getInt(1), rs.getInt(2), rs.getInt(3)} : null);
    }

    @Test
    public void commitRunsEveryBranchOnceAndRecordsIt() {
        String xid = business(false, branches(2), "p1", "p2");
        assertEquals(Arrays.asList("p1", "p2"), ran);
        int[] row = txRow(xid);
        assertEquals(DtxType.SIMPLEEC.getCode(), row[0]);
        assertEquals(2, row[1]); // COMMITTED
        assertEquals(1, row[2]); // PUBLISHED
        // One local log row per message, both at status 1 after commit.
        assertEquals(Arrays.asList("1", "1"), col(BIZ, "SELECT FSTATUS FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ?", xid));
        assertEquals(Arrays.asList("a", "b"), col(DBRoute.base, "SELECT DISTINCT fbusiness_id FROM t_cbs_dtx_business"
                + " WHERE fxid = ? AND fbusiness_type = 'kdtx-branch-bizId' ORDER BY fbusiness_id", xid));
    }

    @Test
    public void rollbackRunsNoBranch() {
        String xid = business(true, branches(1), "p1");
        assertTrue(ran.isEmpty());
        assertEquals(5, txRow(xid)[1]); // ROLLBACKED
        assertTrue(col(BIZ, "SELECT FSTATUS FROM T_DTX_LOCAL_TX_LOG WHERE FXID = ?", xid).isEmpty());
    }

    @Test
    public void failingBranchKeepsPreparingAndOthersRun() {
        // The failing branch is registered first, and the other one still runs.
        String xid = business(false, new String[]{Failing.class.getName(), Branch.class.getName()}, "p1", "p2");
        assertEquals(Collections.singletonList("p2"), ran);
        assertEquals(0, txRow(xid)[1]); // PREPARING
        // The failed branch leaves one action log row with result -1.
        assertEquals(Collections.singletonList("-1"), col(DBRoute.base, "SELECT fresult FROM t_cbs_dtx_action_log WHERE fxid = ?", xid));
    }

    @Test
    public void clearedMessagesAreRecoveredFromLocalLog() {
        System.setProperty("kdtx.message.maxCache.size", "1");
        // A cache of one message lets the registered message's memory copy be dropped.
        SimpleECSession session = DtxFactory.createSimpleEc(SCENE, null);
        try (TXHandle tx = TX.required()) {
            DB.execute(BIZ, "INSERT INTO sec_order VALUES (?)", "o2");
            session.register("bos", "bos", Branch.class.getName(), "cached", null);
            // what runs must come from the log, not from the (cleared) memory copy
            DB.execute(BIZ, "UPDATE T_DTX_LOCAL_TX_LOG SET FPARAS_BYTES = ? WHERE FXID = ?", JsonUtils.serialization("logged"), session.getXid());
        }
        // Only the logged payload ran, and only once.
        assertEquals(Collections.singletonList("logged"), ran);
    }

    @Test
    public void concurrentTransactionsEachRunTheirMessages() throws Exception {
        // Every register sweeps all cached messages, while other threads add and remove theirs.
        System.setProperty("kdtx.message.maxCache.size", "1");
        // 8 threads times 40 rounds times 2 messages gives 640 runs, 320 of them c1.
        assertEquals(Collections.emptyList(), inThreads(8, 40, () -> business(false, branches(2), "c1", "c2")));
        assertEquals(8 * 40 * 2, ran.size());
        assertEquals(8 * 40, Collections.frequency(ran, "c1"));
    }

    @Test
    public void refusesBadSerializerAndRegisterWithoutTxOrRoute() {
        try {
            // String is not a serializer class, so the factory refuses it.
            DtxFactory.createSimpleEc(SCENE, String.class.getName());
            fail();
        } catch (KdtxException expected) {
        }
        SimpleECSession session = DtxFactory.createSimpleEc(SCENE, null);
        try {
            // Refused outside any local transaction.
            session.register("bos", "bos", Branch.class.getName(), "p", null);
            fail();
        } catch (RegisterDtxException expected) {
        }
        try (TXHandle tx = TX.required()) {
            // Refused inside a transaction that has not yet written to any route.
            session.register("bos", "bos", Branch.class.getName(), "p", null);
            fail();
        } catch (RegisterDtxException expected) {
        }
        // No refused register leaves a message that runs.
        assertTrue(ran.isEmpty());
    }
}
