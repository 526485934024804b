package kd.bos.kdtx.sdk.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * TCC 分支执行阶段记录（t_cbs_dtx_tcc_section）
 */
public class DtxTCCLog implements Serializable {

    private static final long serialVersionUID = 5260713849066127113L;

    private long fid;

    private String xid;

    private String branchId;

    /**
     * 执行阶段：0 try，1 confirm，2 cancel
     */
    private String section;

    private Timestamp createTime;

    private Timestamp updateTime;

    public DtxTCCLog() {
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
}
