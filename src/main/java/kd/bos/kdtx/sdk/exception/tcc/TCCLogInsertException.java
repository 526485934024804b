/*
 * Unchecked exception that holds only a message and optionally an underlying cause, with no extra
 * state.
 */
package kd.bos.kdtx.sdk.exception.tcc;

public class TCCLogInsertException extends RuntimeException{

    public TCCLogInsertException(String message) {
        super(message);
    }

    public TCCLogInsertException(String message, Throwable cause) {
        super(message, cause);
    }
}
