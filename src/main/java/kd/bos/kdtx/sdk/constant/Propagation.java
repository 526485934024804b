package kd.bos.kdtx.sdk.constant;

/**
 * 全局事务传播方式（已废弃，ECGlobalSession.begin 忽略此参数，一律按组装会话处理）
 */
public enum Propagation {

    /** 加入当前全局事务 */
    REQUIRED,
    /** 新开全局事务 */
    REQUIRES_NEW
}
