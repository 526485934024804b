/*
 * Maps each branch invocation mode to the integer stored for a transaction: RPC is 1 and MQ is 2.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分支调用模式，存于 t_cbs_dtx_transaction.fmodel
 */
public enum DtxModel {

    /** 远程服务调用 */
    RPC(1),
    /** 消息队列 */
    MQ(2);

    private int code;

    DtxModel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
