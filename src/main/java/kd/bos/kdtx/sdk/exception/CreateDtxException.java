/*
 * Signals a failure to create a registered transaction. It has no constructor that takes only
 * DtxErrorCodeConstants, so an error code can be given only together with a cause argument.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * 注册事务创建异常
 */
public class CreateDtxException extends DtxSdkException {
    public CreateDtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateDtxException(String message) {
        super(message);
    }

    public CreateDtxException(Throwable cause) {
        super(cause);
    }

    public CreateDtxException(Throwable cause, DtxErrorCodeConstants errorCode) {
        super(cause, errorCode);
    }
}
