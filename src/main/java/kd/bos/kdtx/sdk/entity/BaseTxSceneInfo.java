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

    /**
     * 场景编码
     */
    private String code;

    /**
     * 场景名称
     */
    private String name;

    /**
     * 场景上配置的业务类型，可为空
     */
    private String businessType;

    public BaseTxSceneInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
