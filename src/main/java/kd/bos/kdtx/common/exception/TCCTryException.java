/*
 * Unchecked KdtxException for the TCC try phase that carries only a message and an optional cause,
 * so getErrorCode() returns null.
 */
package kd.bos.kdtx.common.exception;

/**
 * TCC try 阶段异常
 */
public class TCCTryException extends KdtxException {

    private static final long serialVersionUID = 7417562205312478461L;

    public TCCTryException(String message) {
        super(message);
    }

    public TCCTryException(String message, Throwable cause) {
        super(message, cause);
    }
}
