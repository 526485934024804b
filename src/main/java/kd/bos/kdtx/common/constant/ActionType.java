package kd.bos.kdtx.common.constant;

/**
 * 事务动作类型，写入动作日志
 */
public enum ActionType {

    /** 开启全局事务 */
    TX_BEGIN(1, "tx_begin"),
    /** 提交全局事务 */
    TX_COMMIT(2, "tx_commit"),
    /** 回滚全局事务 */
    TX_ROLLBACK(3, "tx_rollback"),
    /** 直接执行分支（简单最终一致性） */
    TX_EXECUTE_DIRECT(4, "tx_execute_direct"),
    /** 分支 try */
    BRANCH_TRY(5, "branch_try"),
    /** 分支提交 */
    BRANCH_COMMIT(6, "branch_commit"),
    /** 分支回滚 */
    BRANCH_ROLLBACK(7, "branch_rollback"),
    /** 级联分支提交 */
    CASCADE_BRANCH_COMMIT(8, "cascade_branch_commit");

    /**
     * Stored in the action log; unique per constant.
     */
    private int code;
    /**
     * Unique per constant; SimpleActionFactory uses it as a map key.
     */
    private String name;

    /**
     * Codes run 1 to 8 in declaration order. Rows already in the action log keep their code, so a
     * constant's code must not change.
     */
    ActionType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
