package kd.bos.kdtx.common.constant;

/**
 * 事务协调器的调用类型
 */
public enum InvokeType {

    /** 开启全局事务 */
    TX_BEGIN,
    /** 注册分支 */
    BRANCH_REGISTER,
    /** 注册级联分支 */
    CASCADE_BRANCH_REGISTER,
    /** 分支 try */
    PREPARE,
    /** 分支提交 */
    BRANCH_COMMIT,
    /** 提交全局事务 */
    TX_COMMIT,
    /** 回滚全局事务 */
    TX_ROLLBACK,
    /** 设置业务关联信息 */
    SET_BUSINESS_INFO
}
