/*
 * Checks that each of the four ExceptionUtil wrap methods turns a KdtxException into a
 * DtxSdkException that holds the original as its cause. The wrapped exception keeps the error code
 * when there is one, and otherwise keeps the message. wrapAll applies all four methods to the same
 * exception, so each assertion covers every method.
 */
package kd.bos.kdtx.sdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

public class ExceptionUtilTest {

    private static List<DtxSdkException> wrapAll(Exception e) {
        return Arrays.asList(ExceptionUtil.wrapBeginExcpetion(e), ExceptionUtil.wrapRegisterExcpetion(e),
            ExceptionUtil.wrapCommintExcpetion(e), ExceptionUtil.wrapRollBackExcpetion(e));
    }

    @Test
    public void wrapKeepsTheErrorCodeOfAKdtxException() {
        KdtxException coded = new KdtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY);
        for (DtxSdkException wrapped : wrapAll(coded)) {
            assertEquals("KDTX-0007", wrapped.getErrorCode().getCode());
            assertSame(coded, wrapped.getCause());
        }
    }

    @Test
    public void wrapWithoutCodeKeepsTheMessage() {
        KdtxException plain = new KdtxException("appId required");
        for (DtxSdkException wrapped : wrapAll(plain)) {
            // A message-only exception leaves the wrapped error code null instead of inventing
            // one.
            assertNull(wrapped.getErrorCode());
            assertEquals("appId required", wrapped.getMessage());
            assertSame(plain, wrapped.getCause());
        }
    }
}
