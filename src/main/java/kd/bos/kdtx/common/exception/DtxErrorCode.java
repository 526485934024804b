package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

/**
 * 分布式事务错误码，由 DtxErrorCodeConstants 生成
 */
public class DtxErrorCode extends ErrorCode {

    private static final long serialVersionUID = 3514987236548756021L;

    /**
     * Takes any code and message. Only create guarantees a code that
     * DtxErrorCodeConstants.valueOfCode maps back to a constant.
     */
    public DtxErrorCode(String code, String message) {
        super(code, message);
    }

    /**
     * getCode() of the result is constants.getErrorCode(), so DtxErrorCodeConstants.valueOfCode
     * gives the same constant back.
     */
    public static ErrorCode create(DtxErrorCodeConstants constants) {
        return new DtxErrorCode(constants.getErrorCode(), constants.getErrorMessage());
    }
}
