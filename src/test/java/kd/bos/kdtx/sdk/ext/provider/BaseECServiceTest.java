/*
 * Confirms BaseECService subclasses through the branch dispatch service, as the coordinator would.
 * It counts idem_row rows to see how many times doExecute actually wrote. Plain writes one row per
 * call and can be set to fail after writing. Idempotent adds IdempotentService keys on the shared
 * route, and OwnRoute adds them on a route of their own per key. Tests cover a repeated confirm, a
 * failed confirm followed by a retry, two concurrent confirms per key, and a service without
 * idempotence. reset sets failuresLeft back to zero after each test.
 */
package kd.bos.kdtx.sdk.ext.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.service.ServiceFactory;

public class BaseECServiceTest {

    private static final DBRoute BIZ = DBRoute.of("idem_biz");
    /**
     * Shared by every service class here. A positive value makes the next doExecute calls fail.
     */
    private static final AtomicInteger failuresLeft = new AtomicInteger();

    /** Writes one row per call; fails after writing while failuresLeft is positive. */
    public static class Plain extends BaseECService {
        @Override
        protected DtxResponse doExecute(Object param, Object lastReturn) {
            DB.execute(BIZ, "INSERT INTO idem_row VALUES (?)", param);
            // getAndDecrement compares the old value. Starting from 1, the call fails and leaves
            // 0. From 0 or below the call succeeds, and the counter keeps falling below zero until
            // reset sets it back.
            if (failuresLeft.getAndDecrement() > 0) {
                throw new IllegalStateException("down");
            }
            CommonDtxResponse response = new CommonDtxResponse();
            response.setData("done " + param);
            return response;
        }
    }

    public static class Idempotent extends Plain implements IdempotentService {
        @Override
        public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
            // The idempotent key depends only on the param, so repeated confirms of k1 share one
            // entry on BIZ.
            return new IdempotentProperties(BIZ, "idem-" + param);
        }
    }

    /** Keeps its keys on a route of its own per call key, new to every round. */
    public static class OwnRoute extends Plain implements IdempotentService {
        @Override
        public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
            return new IdempotentProperties(DBRoute.of("idem_" + param), "idem-" + param);
        }
    }

    @BeforeClass
    public static void createTable() {
        DB.execute(BIZ, "CREATE TABLE IF NOT EXISTS idem_row (fkey VARCHAR(50))");
    }

    @After
    public void reset() {
        failuresLeft.set(0);
    }

    /** Confirms the branch as the coordinator does, through branch dispatch. */
    private static CommonDtxResponse confirm(Class<?> service, String key) throws Exception {
        BranchInvokerParam param = new BranchInvokerParam();
        // The key becomes the branch's parameter bytes and reaches doExecute as param, which is
        // why rows(key) counts that call's writes.
        param.setParasBytes(JsonUtils.serialization(key));
        DtxBranchDispatchService dispatch = (DtxBranchDispatchService) ServiceFactory.getService("branchDispatch");
        // The cast holds because doExecute builds a CommonDtxResponse. For an idempotent repeat
        // the test expects the stored data back instead of a new run.
        return (CommonDtxResponse) dispatch.commit("kd.bos.bos.servicehelper.ServiceFactory", service.getName(), param);
    }

    private static int rows(String key) {
        return DB.query(BIZ, "SELECT COUNT(*) FROM idem_row WHERE fkey = ?", new Object[]{key}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void repeatedConfirmRunsOnceAndReturnsStoredResult() throws Exception {
        CommonDtxResponse first = confirm(Idempotent.class, "k1");
        CommonDtxResponse second = confirm(Idempotent.class, "k1");
        assertEquals(1, rows("k1"));
        assertEquals("done k1", first.getData());
        assertEquals(first.getData(), second.getData());
    }

    @Test
    public void failedConfirmWritesNothingAndRetryRuns() throws Exception {
        failuresLeft.set(1);
        try {
            confirm(Idempotent.class, "k2");
            fail();
        } catch (BranchBizException expected) {
        }
        // There is no k2 row even though the INSERT ran before the throw, so the failed confirm's
        // write did not survive. The retry then runs and writes exactly one row.
        assertEquals(0, rows("k2"));
        assertEquals("done k2", confirm(Idempotent.class, "k2").getData());
        assertEquals(1, rows("k2"));
    }

    @Test
    public void concurrentConfirmsOnNewRouteRunOnceAndShareResult() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        for (int round = 0; round < 50; round++) {
            String key = "c" + round;
            // A barrier of two releases both threads together so that their confirms overlap. A
            // new key each round gives OwnRoute a route it has not used before.
            CyclicBarrier start = new CyclicBarrier(2);
            Callable<Object> call = () -> {
                start.await();
                return confirm(OwnRoute.class, key).getData();
            };
            Future<Object> first = other.submit(call);
            // call.call runs on the test thread while the single-thread executor runs the other
            // copy. Both must get the same data, and only one row may be written.
            assertEquals("done " + key, call.call());
            assertEquals("done " + key, first.get());
            assertEquals(1, rows(key));
        }
        other.shutdown();
    }

    @Test
    public void withoutIdempotentServiceRunsEveryTime() throws Exception {
        confirm(Plain.class, "k3");
        confirm(Plain.class, "k3");
        // Without IdempotentService each confirm runs doExecute, so the two calls give two rows.
        assertEquals(2, rows("k3"));
    }
}
