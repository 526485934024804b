/*
 * Unchecked exception that holds only a message and, optionally, the cause that triggered it.
 */
package kd.bos.kdtx.sdk.exception.tcc;

public class TCCCancelFinishException extends RuntimeException{

    public TCCCancelFinishException(String message) {
        super(message);
    }

    public TCCCancelFinishException(String message, Throwable cause) {
        super(message, cause);
    }
}
