package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;

/**
 * One row of t_cbs_dtx_branch, as the commit and rollback invokers need it.
 */
public class BranchRecord {

    private long id;
    private String xid;
    private String branchId;
    private long seq;
    private int txType;
    private String cloudId;
    private String appId;
    private String resource;
    private String branchCode;
    private String paramType;
    private String paras;
    private byte[] parasBytes;
    private String bizId;
    private int status;
    private boolean prepared;
    private String parentBranchId;
    private long childSeq;

    /**
     * The branch as the dispatch call takes it.
     */
    public DtxParas toDtxParas() {
        DtxParas dtxParas = new DtxParas();
        dtxParas.setXid(xid);
        dtxParas.setBranchId(branchId);
        dtxParas.setSeq(seq);
        dtxParas.setTxType(Integer.toString(txType));
        dtxParas.setCloudId(cloudId);
        dtxParas.setAppId(appId);
        dtxParas.setResource(resource);
        dtxParas.setBranchCode(branchCode);
        dtxParas.setParamType(paramType);
        dtxParas.setParam(paras);
        dtxParas.setParasBytes(parasBytes);
        dtxParas.setBizId(bizId);
        dtxParas.setParentBranchId(parentBranchId);
        dtxParas.setCascadeSeq(childSeq);
        return dtxParas;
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

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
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

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public long getChildSeq() {
        return childSeq;
    }

    public void setChildSeq(long childSeq) {
        this.childSeq = childSeq;
    }
}
