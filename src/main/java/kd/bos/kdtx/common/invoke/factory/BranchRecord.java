/*
 * Holds one branch row as TxStore.readBranch fills it, adding the columns TxBranchInfo lacks. The
 * commit and rollback loops read its type and prepared flag to choose whether a branch needs
 * dispatch, then use toDtxParas to rebuild the call parameters from the stored row.
 */
package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.entity.TxBranchInfo;

/**
 * One row of t_cbs_dtx_branch, with the columns the commit and rollback invokers need beyond TxBranchInfo.
 */
public class BranchRecord extends TxBranchInfo {

    /**
     * Kept as the integer column value; toDtxParas turns it back into text, so a code 2 becomes
     * "2".
     */
    private int txType;
    private String cloudId;
    private String appId;
    private String branchCode;
    private String paramType;
    private byte[] parasBytes;
    private String bizId;
    /**
     * True only when the fprepared column is 1, which markPrepared sets after a successful try; a
     * TCC branch without it is never confirmed or cancelled.
     */
    private boolean prepared;

    /**
     * The branch as the dispatch call takes it.
     */
    public DtxParas toDtxParas() {
        DtxParas dtxParas = new DtxParas();
        dtxParas.setXid(getXid());
        dtxParas.setBranchId(getBranchId());
        dtxParas.setSeq(getSeq());
        dtxParas.setTxType(Integer.toString(txType));
        dtxParas.setCloudId(cloudId);
        dtxParas.setAppId(appId);
        dtxParas.setResource(getResource());
        dtxParas.setBranchCode(branchCode);
        dtxParas.setParamType(paramType);
        // The stored text parameters become the param, next to the raw bytes.
        dtxParas.setParam(getParas());
        dtxParas.setParasBytes(parasBytes);
        dtxParas.setBizId(bizId);
        dtxParas.setParentBranchId(getParentBranchId());
        dtxParas.setCascadeSeq(getCascadeSeq());
        return dtxParas;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
}
