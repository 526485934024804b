package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * TCC事务处理接口
 */
public interface TCCService {

    /**
     * Try
     */
    void doTry(Object param) throws Exception;

    /**
     * Confirm
     * @param lastReturn 上次Try方法的响应结果,如需要用到之前的返回结果请降低类耦合性放键值态存储
     * @return 可以立即返回
     */
    DtxResponse doConfirm(Object param, Object lastReturn) throws Exception;

    /**
     * Cancel
     */
    void doCancel(Object param) throws Exception;

}
