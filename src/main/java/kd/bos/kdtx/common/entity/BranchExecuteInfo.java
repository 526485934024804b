/*
 * Serializable snapshot of one branch's execution. It records the global transaction and branch it
 * belongs to, its sequence number, app and service, its status code and its latest failure
 * message. It is a plain bean: each field has a getter and a setter, and no value is validated.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * 分支执行情况
 */
public class BranchExecuteInfo implements Serializable {

    private static final long serialVersionUID = 2306213672187853391L;

    private String xid;

    private String branchId;

    /**
     * 分支序号
     */
    private long seq;

    private String appId;

    /**
     * 分支服务名
     */
    private String resource;

    /**
     * 分支状态，BranchStatus 的编码
     */
    private int branchStatus;

    /**
     * 最近一次执行失败的信息
     */
    private String errorMessage;

    public BranchExecuteInfo() {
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        // Stores the raw int with no check against BranchStatus. COMMITTED, for example, is 2.
        this.branchStatus = branchStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
