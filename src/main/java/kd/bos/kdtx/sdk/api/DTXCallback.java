/*
 * Receives the outcome of a distributed transaction as a DtxResult.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResult;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 分布式事务结果回调
 */
@SdkPublic
public interface DTXCallback {

    void callback(DtxResult dtxResult);

}
