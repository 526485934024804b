/*
 * Base class for branch services: subclasses implement execute, and doConfirm runs it inside a new
 * local transaction. When execute throws, that transaction is marked for rollback before the
 * exception propagates, so a failed branch leaves no partial local writes.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class EventualConsistencyService {


    private static Log logger = LogFactory.getLog(EventualConsistencyService.class);

    public abstract DtxResponse execute(Object param,Object lastReturn) throws Exception;

    @SdkInternal
    public final DtxResponse doConfirm(Object param,Object lastReturn) throws Exception{
        try (TXHandle x = TX.requiresNew()) {
            try {
                return execute(param,lastReturn);
            } catch (Exception e) {
                x.markRollback();
                throw e;
            }
        }
    }
}
