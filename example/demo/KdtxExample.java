/*
 * Runs one eventual-consistency transaction from start to finish. main creates an order table and
 * a stock table, and seeds the stock table with a "pencil" row whose reserved count is 0. Inside a
 * DTX session it inserts order 1 and registers ReserveStockService as a branch that carries a
 * StockParam for 3 pencils. After the session closes, main reads the stock row back and prints it.
 * ReserveStockService adds the param's quantity to that item's reserved count on the same route.
 */
package demo;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;

/**
 * Places an order and, as a branch of the same eventual-consistency transaction, reserves its
 * stock once the order's local transaction has committed.
 */
public class KdtxExample {

    private static final DBRoute ROUTE = DBRoute.of("demo");

    /**
     * Branch parameter given to register and received back as execute's param. As a Param it is
     * Serializable, and its implicit no-arg constructor lets it be rebuilt after serialization.
     */
    public static class StockParam implements Param {
        public String item;
        public int quantity;
    }

    /** The branch: runs after the business transaction commits. */
    public static class ReserveStockService extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            // The cast succeeds only because main registers a StockParam. Any other param type
            // would throw ClassCastException here.
            StockParam stock = (StockParam) param;
            DB.execute(ROUTE, "UPDATE t_demo_stock SET freserved = freserved + ? WHERE fitem = ?", stock.quantity, stock.item);
            return null;
        }
    }

    public static void main(String[] args) {
        // The host platform starts the SDK's lifecycle service.
        new KdtxClientRegisterService().start();

        DB.execute(ROUTE, "CREATE TABLE t_demo_order (fid BIGINT PRIMARY KEY, fitem VARCHAR(50), fquantity INT)");
        DB.execute(ROUTE, "CREATE TABLE t_demo_stock (fitem VARCHAR(50) PRIMARY KEY, freserved INT)");
        DB.execute(ROUTE, "INSERT INTO t_demo_stock VALUES (?, ?)", "pencil", 0);

        StockParam stock = new StockParam();
        stock.item = "pencil";
        stock.quantity = 3;
        // The try-with-resources closes the handle after the order insert and the branch
        // registration, even if either one throws, so both happen inside the session.
        try (DTXHandle dtx = DTX.requiresNew("demo-order", ROUTE, true)) {
            DB.execute(ROUTE, "INSERT INTO t_demo_order VALUES (?, ?, ?)", 1L, stock.item, stock.quantity);
            dtx.register("bos", "bos", ReserveStockService.class.getName(), stock, null, Arrays.asList("order-1"));
        }

        // The lambda yields -1 when no pencil row exists. Otherwise it returns the reserved count
        // as stored at the moment of this read.
        int reserved = DB.query(ROUTE, "SELECT freserved FROM t_demo_stock WHERE fitem = ?", new Object[] {"pencil"},
            rs -> rs.next() ? rs.getInt(1) : -1);
        System.out.println("order 1 placed; the branch reserved " + reserved + " pencil(s)");
    }
}
