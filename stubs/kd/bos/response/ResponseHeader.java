package kd.bos.response;

import kd.bos.exception.ErrorCode;

/**
 * Stand-in for the platform's response header of the current call, one per thread. It keeps the
 * last error reported.
 */
public class ResponseHeader {

    private static final ThreadLocal<ResponseHeader> CURRENT = ThreadLocal.withInitial(ResponseHeader::new);

    private ErrorCode errorCode;

    public static ResponseHeader get() {
        return CURRENT.get();
    }

    public void error(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
