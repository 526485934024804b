/*
 * Serializable outcome of a global transaction, filled through setters and handed to the callback
 * registered for the xid; TxInvoker.buildResult sets all four fields.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * 全局事务最终结果，提交或回滚结束后传给 DTXCallback
 */
public class DtxResult implements Serializable {

    private static final long serialVersionUID = 1903548876206571340L;

    private String xid;

    /**
     * 全局事务状态，GlobalTxStatus 的编码
     */
    private int status;

    /**
     * 全部分支处理成功时为 true
     */
    private boolean success;

    private String message;

    /**
     * A result built this way and left unset has status 0, success false, and a null xid and
     * message.
     */
    public DtxResult() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
