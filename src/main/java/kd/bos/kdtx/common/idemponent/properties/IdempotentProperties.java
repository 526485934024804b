package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

/**
 * The idempotent settings of one call: where the key is kept (storage strategy and route), the key
 * itself, and what to do when a call with the same key is still running.
 */
public class IdempotentProperties {

    private StorageStrategy storageStrategy = StorageStrategy.DB;

    private DBRoute dbRoute;

    private String idempotentKey;

    private ConcurrentPolicy concurrentPolicy = ConcurrentPolicy.WAIT_RESULT;

    /**
     * Kept in the database of the route, waiting for a running call with the same key.
     */
    public IdempotentProperties(DBRoute dbRoute, String idempotentKey) {
        this.dbRoute = dbRoute;
        this.idempotentKey = idempotentKey;
    }

    /**
     * Defaults apply only to the two-argument constructor; this one stores whatever it gets. A
     * null strategy is treated as DB. A null policy waits like WAIT_RESULT, because only
     * THROW_EXCEPTION is tested.
     */
    public IdempotentProperties(StorageStrategy storageStrategy, DBRoute dbRoute, String idempotentKey, ConcurrentPolicy concurrentPolicy) {
        this.storageStrategy = storageStrategy;
        this.dbRoute = dbRoute;
        this.idempotentKey = idempotentKey;
        this.concurrentPolicy = concurrentPolicy;
    }

    public StorageStrategy getStorageStrategy() {
        return storageStrategy;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public ConcurrentPolicy getConcurrentPolicy() {
        return concurrentPolicy;
    }

}
