/*
 * Serializable record of one action logged in a distributed transaction, tied to its transaction
 * by xid and branch id and placed by seq. It holds plain fields with getters and setters and does
 * no checking, so any value, including null strings and zero numbers, is stored as given.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 事务动作日志
 */
public class TxLogInfo implements Serializable {

    private static final long serialVersionUID = 268886721407486122L;

    private long id;

    /**
     * The global transaction id the entry belongs to, in the same form the request context uses as
     * its xid.
     */
    private String xid;

    private String branchId;

    private long seq;

    /**
     * ActionType 的编码
     */
    private int actionType;

    /**
     * TriggerType 的编码
     */
    private int triggerType;

    /**
     * 执行结果：1 成功，-1 失败
     */
    private int result;

    /**
     * 备注或异常信息
     */
    private String remark;

    /**
     * Null until set; the class never fills it in itself.
     */
    private Timestamp createTime;

    /**
     * Leaves every number at 0 and every reference at null, so an unset result reads as 0, which
     * is neither the success code 1 nor the failure code -1.
     */
    public TxLogInfo() {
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
