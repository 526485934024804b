/*
 * Unchecked exception that holds only a message and optionally an underlying cause, with no extra
 * state.
 */
package kd.bos.kdtx.sdk.exception.tcc;

public class TCCLoadDataException extends RuntimeException{

    public TCCLoadDataException(String message) {
        super(message);
    }

    public TCCLoadDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
