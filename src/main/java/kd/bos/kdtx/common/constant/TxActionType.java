package kd.bos.kdtx.common.constant;

/**
 * 本地事务结束后对挂起的全局事务执行的动作
 */
public enum TxActionType {

    /** 提交 */
    COMMIT,
    /** 回滚 */
    ROLLBACK
}
