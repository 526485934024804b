/*
 * Converts any Exception into one of four phase-specific SDK exceptions (begin, register, commit
 * and rollback), and all four methods check the input in the same order. A KdtxException that
 * carries an error code is rewrapped with the matching DtxErrorCodeConstants, so the code survives
 * the conversion. An exception already of the target type is returned unchanged. Anything else is
 * wrapped with its own message and kept as the cause.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

public class ExceptionUtil {
    // 转化为 BeginDtxException
    public static BeginDtxException wrapBeginExcpetion(Exception e) {
        // A KdtxException without an error code does not return here; it falls through to the
        // later checks and ends up wrapped generically.
        if(e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if(exception.getErrorCode() != null){
                // valueOfCode looks up the constant by the code's value, and the original
                // exception is kept as the cause.
                return new BeginDtxException(e, DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if(e instanceof BeginDtxException) {
            return (BeginDtxException) e;
        }
        // If the original message is null, the wrapper's message is also null, but the original
        // still travels as the cause.
        return new BeginDtxException(e.getMessage(), e);
    }

    // 转化为 RegisterDtxException
    public static RegisterDtxException wrapRegisterExcpetion(Exception e) {
        if(e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if(exception.getErrorCode() != null){
                return new RegisterDtxException(e, DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if(e instanceof RegisterDtxException) {
            return (RegisterDtxException)e;
        }
        return new RegisterDtxException(e.getMessage(), e);
    }

    // 转化为 CommitDtxException
    public static CommitDtxException wrapCommintExcpetion(Exception e) {
        if(e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if(exception.getErrorCode() != null){
                return new CommitDtxException(e, DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if(e instanceof CommitDtxException) {
            return (CommitDtxException)e;
        }
        return new CommitDtxException(e.getMessage(), e);
    }

    // 转化为 RollbackDtxException
    public static RollbackDtxException wrapRollBackExcpetion(Exception e) {
        if(e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if(exception.getErrorCode() != null){
                return new RollbackDtxException(e, DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if(e instanceof RollbackDtxException) {
            return (RollbackDtxException) e;
        }
        return new RollbackDtxException(e.getMessage(), e);
    }

}
