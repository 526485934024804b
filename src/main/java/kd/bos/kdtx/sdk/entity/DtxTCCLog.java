/*
 * Serializable record of one TCC branch phase, filled through setters only; nothing here reads the
 * values back.
 */
package kd.bos.kdtx.sdk.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * TCC 分支执行阶段记录（t_cbs_dtx_tcc_section）
 */
public class DtxTCCLog implements Serializable {

    private static final long serialVersionUID = 5260713849066127113L;

    /**
     * Row id of the record, apart from the xid and branch id that name the branch.
     */
    private long fid;

    private String xid;

    private String branchId;

    /**
     * 执行阶段：0 try，1 confirm，2 cancel
     */
    private String section;

    /**
     * java.sql.Timestamp keeps the database time value, including fractional seconds.
     */
    private Timestamp createTime;

    private Timestamp updateTime;

    public DtxTCCLog() {
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
}
