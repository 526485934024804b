/*
 * Signals a failure to start a global transaction. Each constructor passes straight to
 * DtxSdkException, and the two that take DtxErrorCodeConstants also build the bracketed error-code
 * message and record an ErrorCode.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * 开启全局事务异常
 */
public class BeginDtxException extends DtxSdkException {
    public BeginDtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public BeginDtxException(String message) {
        super(message);
    }

    public BeginDtxException(Throwable cause) {
        super(cause);
    }

    public BeginDtxException(Throwable cause, DtxErrorCodeConstants constants) {
        super(cause, constants);
    }

    public BeginDtxException(DtxErrorCodeConstants constants) {
        super(constants);
    }
}
