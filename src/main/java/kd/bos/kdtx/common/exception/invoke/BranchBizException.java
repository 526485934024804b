/*
 * KdtxException that always takes both a message and a cause and never an error code, so
 * getErrorCode() returns null.
 */
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * 分支业务方法自身抛出的异常；cause 为业务异常
 */
public class BranchBizException extends KdtxException {

    private static final long serialVersionUID = -5207731926587426618L;

    public BranchBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
