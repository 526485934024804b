/*
 * Fixes Try and cancel as final no-ops, so subclasses write only confirm; doTry's status check and
 * the data cleanup still apply.
 */
package kd.bos.kdtx.sdk.api;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 只处理Confirm和防悬挂的TCC子事务服务类
 */
@SdkPublic
public abstract class TCCServiceOnlyConfirm extends TCCAdapterService {

    @Override
    @SdkInternal
    public final void Try(Object param) throws Exception {
        //ignore
    }

    @Override
    @SdkInternal
    public final void cancel(Object param) throws Exception {
        //ignore
    }
}
