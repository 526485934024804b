package kd.bos.kdtx.common.idemponent.properties;

/**
 * Where idempotent keys are kept.
 */
public enum StorageStrategy {
    /**
     * A table (t_cbs_dtx_idempotent) in the database of the given route, so the key can commit in
     * the same transaction as the business work.
     */
    DB
}
