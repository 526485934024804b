/*
 * Base class for eventual-consistency services that wraps the subclass's doExecute with idempotent
 * handling. A subclass that also implements IdempotentService gets a duplicate check, a
 * transaction around the call, and a completion or failure record under its idempotent key. Any
 * other subclass runs doExecute directly, with neither a transaction nor a duplicate check.
 */
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 最终一致性 统一实现幂等处理
 */
@Deprecated
@SdkInternal
public abstract class BaseECService extends EventualConsistencyService {

    private static Log logger = LogFactory.getLog(BaseECService.class);

    /**
     * 子类实现IdempotentService时，按幂等设置在事务内执行doExecute，否则直接执行doExecute
     */
    @Override
    @SdkInternal
    public DtxResponse execute(Object param, Object lastReturn) throws Exception{

        if (this instanceof IdempotentService) {
            // 子类实现IdempotentService暴露幂等设置方法
            IdempotentProperties idemProp = ((IdempotentService)this).getIdempotentProperties(param, lastReturn);
            // The helper's result decides whether doExecute runs at all: when it returns true, the
            // stored result is returned instead.
            boolean isConcurrent = IdempotentServiceHelper.idempotent(idemProp);
            // 并发时返回CommonDtxResponse类型的结果
            if (isConcurrent) {
                return IdempotentServiceHelper.getConcurrentResult(idemProp, CommonDtxResponse.class);
            }
            try (TXHandle txHandle = TX.required()){
                try {
                    DtxResponse dtxResponse = doExecute(param, lastReturn);
                    // The response is serialized to JSON and recorded as completed before the
                    // transaction handle closes, inside the same TX.required scope as the business
                    // work.
                    String result = JsonUtils.getParasStr(dtxResponse);
                    IdempotentServiceHelper.executeCompleted(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey(),
                            idemProp.getConcurrentPolicy(), result);
                    return dtxResponse;
                } catch (Exception e) {
                    // Marking rollback undoes the business work done under this handle. The
                    // failure is then recorded for the key, and the original exception is rethrown
                    // unchanged.
                    txHandle.markRollback();
                    logger.error("服务调用异常:", e);
                    IdempotentServiceHelper.executeException(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey());
                    throw e;
                }
            }
        }

        return doExecute(param, lastReturn);
    }

    /**
     * 真正的接口业务逻辑执行之类别重写
     */
    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
