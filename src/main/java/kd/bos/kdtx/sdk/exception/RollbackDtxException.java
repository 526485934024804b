/*
 * Signals a failure to roll back a global transaction. It has no code-only constructor, so
 * ExceptionUtil.wrapRollBackExcpetion attaches any error code together with the original exception
 * as the cause.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * 回滚全局事务异常
 */
public class RollbackDtxException extends DtxSdkException {
    public RollbackDtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public RollbackDtxException(String message) {
        super(message);
    }

    public RollbackDtxException(Throwable cause) {
        super(cause);
    }

    public RollbackDtxException(Throwable cause, DtxErrorCodeConstants errorCode) {
        super(cause, errorCode);
    }
}
