/*
 * Unchecked base for the SDK's transaction exceptions, so the compiler does not force callers to
 * catch it. Only the two constructors taking DtxErrorCodeConstants set errorCode: they build a
 * message of the form " [errorCode: X , errorMessage: Y]" from the constant and convert it with
 * DtxErrorCode.create. For every other constructor, getErrorCode returns null.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.kdtx.common.exception.DtxErrorCode;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * dtx sdk 异常，在使用 sdk 时，确保捕获该异常
 */
public class DtxSdkException extends RuntimeException {
    private ErrorCode errorCode;
    public DtxSdkException() {
    }

    public DtxSdkException(String message, Throwable cause) {
        super(message, cause);
    }

    public DtxSdkException(String message) {
        super(message);
    }

    public DtxSdkException(Throwable cause) {
        super(cause);
    }

    /**
     * constants must not be null, because its getters are called while the message is built.
     */
    public DtxSdkException(Throwable cause, DtxErrorCodeConstants constants) {
        super(" [errorCode: "+constants.getErrorCode() + " , errorMessage: "+ constants.getErrorMessage()+"]", cause);
        this.errorCode = DtxErrorCode.create(constants);
    }

    public DtxSdkException(DtxErrorCodeConstants constants) {
        super(" [errorCode: "+constants.getErrorCode() + " , errorMessage: "+ constants.getErrorMessage()+"]");
        this.errorCode = DtxErrorCode.create(constants);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
