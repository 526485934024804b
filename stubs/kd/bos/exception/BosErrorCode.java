package kd.bos.exception;

/**
 * Stand-in for the platform's catalogue of its own error codes.
 */
public class BosErrorCode {

    public static ErrorCode mqException = new ErrorCode("bos.mqException", "MQ exception: %s");
}
