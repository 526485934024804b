/*
 * Unchecked exception that holds only a message and optionally an underlying cause, with no extra
 * state.
 */
package kd.bos.kdtx.sdk.exception.tcc;

public class TCCSaveDataException extends RuntimeException{

    public TCCSaveDataException(String message) {
        super(message);
    }

    public TCCSaveDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
