/*
 * Row-shaped bean for one branch record. It holds the database id, owning xid, branch id and
 * sequence, target service, JSON parameters, status code and cascade links. Unlike DtxParas,
 * cascadeSeq here is a primitive long, so a branch with no cascade reads 0 rather than null.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * 分支事务记录（t_cbs_dtx_branch）
 */
public class TxBranchInfo implements Serializable {

    private static final long serialVersionUID = 5426284850129416092L;

    /**
     * Numeric row id, kept separate from the string branchId.
     */
    private long id;

    private String xid;

    private String branchId;

    private long seq;

    private String resource;

    /**
     * 参数 json
     */
    private String paras;

    /**
     * BranchStatus 的编码
     */
    private int branchStatus;

    /**
     * 级联调用的父分支ID，非级联分支为空
     */
    private String parentBranchId;

    /**
     * 级联序号，非级联分支为 0
     */
    private long cascadeSeq;

    public TxBranchInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    /**
     * A raw BranchStatus code with no range check. DISCARD, for example, is 8.
     */
    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }
}
