/*
 * Adds nothing to BaseTxSceneInfo except its own serial version id.
 */
package kd.bos.kdtx.common.entity;

import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;

/**
 * 事务场景信息
 */
public class TxSceneInfo extends BaseTxSceneInfo {

    private static final long serialVersionUID = 2286094318617305472L;

    public TxSceneInfo() {
    }
}
