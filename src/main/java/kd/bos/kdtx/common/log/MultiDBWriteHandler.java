package kd.bos.kdtx.common.log;

import java.util.concurrent.Callable;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs a write to the coordinator tables in its own new transaction, so it is kept whatever
 * becomes of the caller's transaction, and it never waits on locks the caller's transaction holds
 * in another database.
 */
public class MultiDBWriteHandler {

    /**
     * Returns what the action returns. If the action throws, its writes are rolled back and the
     * exception is passed on unchanged.
     */
    public static <T> T execute(Callable<T> action) throws Exception {
        // After a normal return the new transaction commits when the handle closes.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                return action.call();
            } catch (Exception e) {
                // Marking before the rethrow makes closing the handle roll back instead of commit.
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
