package kd.bos.kdtx.common.constant;

/**
 * 全局事务状态，存于 t_cbs_dtx_transaction.fstatus。
 * 与 BranchStatus 同名的状态使用相同的编码。
 */
public enum GlobalTxStatus {

    /** 准备中 */
    PREPARING(0),
    /** 提交中 */
    COMMITTING(1),
    /** 已提交 */
    COMMITTED(2),
    /** 提交失败 */
    COMMIT_FAILED(3),
    /** 回滚中 */
    ROLLBACKING(4),
    /** 已回滚 */
    ROLLBACKED(5),
    /** 回滚失败 */
    ROLLBACK_FAILED(6);

    private int code;

    /**
     * There is no code 7 or 8 here; a branch status with those codes has no global counterpart.
     */
    GlobalTxStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
