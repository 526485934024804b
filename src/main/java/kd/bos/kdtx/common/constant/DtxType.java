/*
 * Associates each distributed-transaction kind with its integer code. DtxParas carries this code
 * as text, and KdtxSuspendInfo carries it as an int.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务类型
 */
public enum DtxType {

    /** 最终一致性 */
    EC(1),
    /** TCC */
    TCC(2),
    /** 简单最终一致性 */
    SIMPLEEC(3);

    private int code;

    DtxType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
