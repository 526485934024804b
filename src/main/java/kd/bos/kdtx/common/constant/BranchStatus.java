package kd.bos.kdtx.common.constant;

/**
 * 分支事务状态，存于 t_cbs_dtx_branch.fstatus。
 * 与 GlobalTxStatus 同名的状态使用相同的编码。
 */
public enum BranchStatus {

    /** 准备中（已注册） */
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
    ROLLBACK_FAILED(6),
    /** try 失败 */
    PREPARE_FAILED(7),
    /** 已废弃（级联重试时旧的子分支） */
    DISCARD(8);

    private int code;

    /**
     * Codes 0 to 6 match GlobalTxStatus; 7 and 8 exist only for branches.
     */
    BranchStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
