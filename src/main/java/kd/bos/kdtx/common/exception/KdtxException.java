package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

/**
 * 分布式事务内部异常（非受检）
 */
public class KdtxException extends RuntimeException {

    private static final long serialVersionUID = -2304728375901287366L;

    /**
     * Set only by the constructor taking DtxErrorCodeConstants; null otherwise.
     */
    private ErrorCode errorCode;

    public KdtxException() {
        super();
    }

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Message takes the form " [errorCode: X , errorMessage: Y]", like DtxSdkException.
     */
    public KdtxException(DtxErrorCodeConstants constants) {
        // For XID_EMPTY the message is " [errorCode: KDTX-0001 , errorMessage: 全局事务ID为空]", leading
        // space included.
        super(" [errorCode: " + constants.getErrorCode() + " , errorMessage: " + constants.getErrorMessage() + "]");
        this.errorCode = DtxErrorCode.create(constants);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
