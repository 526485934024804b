/*
 * Unchecked exception that holds only a message and optionally an underlying cause, with no extra
 * state.
 */
package kd.bos.kdtx.sdk.exception.tcc;

public class TCCLogUpdateException extends RuntimeException{

    public TCCLogUpdateException(String message) {
        super(message);
    }

    public TCCLogUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
