/*
 * Codes that record whether an action ran as a normal call (1) or as a manual retry (2).
 */
package kd.bos.kdtx.common.constant;

/**
 * 动作触发方式，写入动作日志
 */
public enum TriggerType {

    /** 正常调用 */
    NORMAL(1),
    /** 手工重试 */
    MANUAL(2);

    private int code;

    TriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
