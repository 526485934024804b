/*
 * Runs two EC transactions once for the class, then checks TxCheckUtil's lookups of unfinished
 * transactions by id list, with and without a business type, and grouped by type. Each run sets
 * the Branch failing flag and registers the branch with an optional bizId. It then sets the
 * business type and the order ids. Its finally block clears the flag and removes DtxContext, so
 * the next run starts without the previous transaction's context. tcu-1 belongs only to the
 * committed transaction and tcu-9 to none, so neither is expected back.
 */
package kd.bos.kdtx.sdk.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;

/**
 * TxCheckUtil after two EC transactions of orders: one committed (tcu-1, tcu-2), one whose branch
 * failed (tcu-2, tcu-3, and the branch's own bizId tcu-3), so it stays unfinished.
 */
public class TxCheckUtilTest {

    private static final String TYPE = "tcu_order";

    private static final List<String> IDS = Arrays.asList("tcu-1", "tcu-2", "tcu-3", "tcu-9");

    public static class Branch extends EventualConsistencyService {
        /**
         * Volatile, so the branch sees the flag even if it runs on another thread. It is false
         * between runs.
         */
        static volatile boolean failing;

        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            if (failing) {
                throw new IllegalStateException("branch failed");
            }
            return null;
        }
    }

    @BeforeClass
    public static void runTransactions() {
        new KdtxClientRegisterService().start();
        run(false, null, "tcu-1", "tcu-2");
        run(true, "tcu-3", "tcu-2", "tcu-3");
    }

    private static void run(boolean failing, String branchBizId, String... orderIds) {
        Branch.failing = failing;
        try (DTXHandle dtx = DTX.requiresNew("tcu_scene", DBRoute.of("tcu_biz"), true)) {
            // branchBizId may be null, as it is for the committed transaction. Only the failing
            // transaction gives its branch the bizId tcu-3.
            dtx.register("bos", "bos", Branch.class.getName(), null, null, branchBizId);
            dtx.setBusinessType(TYPE);
            dtx.setBusinessInfo(Arrays.asList(orderIds));
        } finally {
            Branch.failing = false;
            DtxContext.remove();
        }
    }

    @Test
    public void loadUnfinishedTxGivesTheIdsOfUnfinishedTransactionsOnce() {
        List<String> byType = TxCheckUtil.loadUnfinishedTx(TYPE, IDS);
        // tcu-2 belongs to both transactions but comes back only once, because only one of them is
        // unfinished.
        assertEquals(2, byType.size());
        assertEquals(new HashSet<>(Arrays.asList("tcu-2", "tcu-3")), new HashSet<>(byType));

        // tcu-3 is both an order id and the branch's bizId of the unfinished transaction.
        List<String> anyType = TxCheckUtil.loadUnfinishedTx(IDS);
        assertEquals(2, anyType.size());
        assertEquals(new HashSet<>(byType), new HashSet<>(anyType));
        assertEquals(Collections.emptyList(), TxCheckUtil.loadUnfinishedTx("tcu_other", IDS));
    }

    @Test
    public void loadUnfinishedTxBusinessInfoGroupsTheIdsByType() {
        Map<String, List<String>> expected = new HashMap<>();
        expected.put(TYPE, Arrays.asList("tcu-2", "tcu-3"));
        // Branch bizIds are grouped under the kdtx-branch-bizId key, separate from the business
        // type, so tcu-3 appears in both lists.
        expected.put("kdtx-branch-bizId", Collections.singletonList("tcu-3"));
        Map<String, List<String>> byType = TxCheckUtil.loadUnfinishedTxBusinessInfo(IDS);
        // The lists are sorted first because the order within each list is not what is being
        // checked.
        byType.values().forEach(Collections::sort);
        assertEquals(expected, byType);
    }

    @Test
    public void missingIdsOrTypeAreRejected() {
        // Null ids, an empty id list and an empty type each raise a RuntimeException rather than
        // returning an empty list.
        assertThrows(RuntimeException.class, () -> TxCheckUtil.loadUnfinishedTx(TYPE, null));
        assertThrows(RuntimeException.class, () -> TxCheckUtil.loadUnfinishedTx("", IDS));
        assertThrows(RuntimeException.class, () -> TxCheckUtil.loadUnfinishedTx(null));
        assertThrows(RuntimeException.class, () -> TxCheckUtil.loadUnfinishedTxBusinessInfo(Collections.emptyList()));
    }
}
