/*
 * Captures what is needed to resume a suspended global transaction once the local one ends: its
 * type code, xid, scene, routing key, and the MQ and async commit or rollback flags. The flags are
 * the same ones DtxContext keeps per thread. Every field is a plain property with a getter and a
 * setter.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * 挂起的全局事务信息，本地事务结束后据此恢复并提交或回滚
 */
public class KdtxSuspendInfo implements Serializable {

    private static final long serialVersionUID = 7809406797895364693L;

    /**
     * DtxType 的编码
     */
    private int dtxType;

    private String xid;

    private String scenesCode;

    private String routeKey;

    private boolean runMqModel;

    private boolean asyncCommit;

    private boolean asyncRollback;

    public KdtxSuspendInfo() {
    }

    public int getDtxType() {
        return dtxType;
    }

    public void setDtxType(int dtxType) {
        // A raw DtxType code with no check against the enum. TCC, for example, is 2.
        this.dtxType = dtxType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
    }
}
