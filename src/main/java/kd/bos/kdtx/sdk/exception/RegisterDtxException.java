/*
 * Signals a failure to register a branch of a global transaction. Its constructors delegate to
 * DtxSdkException; ExceptionUtil.wrapRegisterExcpetion builds it and keeps a KdtxException's error
 * code through the code-taking constructor.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;

/**
 * 注册全局事务分支异常
 */
public class RegisterDtxException extends DtxSdkException {
    public RegisterDtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegisterDtxException(String message) {
        super(message);
    }

    public RegisterDtxException(Throwable cause) {
        super(cause);
    }

    public RegisterDtxException(Throwable cause, DtxErrorCodeConstants errorCode) {
        super(cause, errorCode);
    }

    public RegisterDtxException(DtxErrorCodeConstants errorCode) {
        super(errorCode);
    }
}
