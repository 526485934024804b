/*
 * Thrown when no local transaction exists; it takes a message only and carries no error code.
 */
package kd.bos.kdtx.sdk.exception;

/**
 * 没有本地事务
 */
public class NoLocalTxException extends DtxSdkException{

    public NoLocalTxException(String message) {
        super(message);
    }
}
