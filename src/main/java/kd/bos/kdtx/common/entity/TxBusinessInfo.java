/*
 * Links a global transaction id to a business type and its list of business ids, the same pair
 * that DtxContext holds per thread.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 全局事务关联的业务信息
 */
public class TxBusinessInfo implements Serializable {

    private static final long serialVersionUID = 6991513006918784560L;

    private String xid;

    /**
     * 业务类型
     */
    private String fbusinessType;

    /**
     * 业务ID列表
     */
    private List<String> businessIds;

    public TxBusinessInfo() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getFbusinessType() {
        return fbusinessType;
    }

    public void setFbusinessType(String fbusinessType) {
        this.fbusinessType = fbusinessType;
    }

    public List<String> getBusinessIds() {
        return businessIds;
    }

    /**
     * Keeps the list reference it is given, so later changes to that list show through this
     * object.
     */
    public void setBusinessIds(List<String> businessIds) {
        this.businessIds = businessIds;
    }
}
