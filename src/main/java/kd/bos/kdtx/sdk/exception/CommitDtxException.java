/*
 * Signals a failure to commit a global transaction. Its constructors only delegate to
 * DtxSdkException; ExceptionUtil.wrapCommintExcpetion produces it from other exceptions and
 * prefers the code-based constructor when a KdtxException carries an error code.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * 提交全局事务异常
 */
public class CommitDtxException extends DtxSdkException {
    public CommitDtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommitDtxException(String message) {
        super(message);
    }

    public CommitDtxException(Throwable cause) {
        super(cause);
    }

    public CommitDtxException(Throwable cause, DtxErrorCodeConstants errorCode) {
        super(cause, errorCode);
    }

    public CommitDtxException(DtxErrorCodeConstants errorCode) {
        super(errorCode);
    }
}
