/*
 * Turns Try into a final no-op, leaving subclasses only confirm and cancel to write.
 */
package kd.bos.kdtx.sdk.api;

/**
 * 不需要Try的TCC子事务服务类
 * 部分场景下Confirm不需要Try做资源检查时，可以无视Try使用本类, 直接处理confirm/cancel方法
 */
public abstract class TCCServiceNoTry extends TCCAdapterService {

    @Override
    public final void Try(Object param) throws Exception {
        //ignore
    }

}
