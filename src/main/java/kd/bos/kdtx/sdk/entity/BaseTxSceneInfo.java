/*
 * Serializable holder of a scene id, kept as a string and null until setId is called.
 */
package kd.bos.kdtx.sdk.entity;

import java.io.Serializable;

/**
 * 补偿场景模板（t_cbs_dtx_tx_scenes）
 */
public class BaseTxSceneInfo implements Serializable {

    private static final long serialVersionUID = -4729186012373561490L;

    /**
     * 场景ID，数字文本
     */
    private String id;

    public BaseTxSceneInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
