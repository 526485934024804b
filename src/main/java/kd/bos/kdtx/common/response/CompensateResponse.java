/*
 * Result returned by DtxTxDispatchService.manuallyRetry: a success flag plus message text. A new
 * instance reports failure with a null message until the setters run.
 */
package kd.bos.kdtx.common.response;

import java.io.Serializable;

/**
 * 补偿操作（如手工重试）的结果
 */
public class CompensateResponse implements Serializable {

    private static final long serialVersionUID = -7320518843165402297L;

    private boolean success;

    private String message;

    public CompensateResponse() {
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
