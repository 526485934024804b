package kd.bos.kdtx.common.localtx;

import java.sql.Timestamp;

/**
 * One row of T_DTX_LOCAL_TX_LOG: a branch message stored in the business database inside the
 * business transaction. Ordered by xid, then seq, then id.
 */
public class LocalTxLog implements Comparable<LocalTxLog> {

    private long id;
    private String xid;
    private long seq;
    private String cloudId;
    private String appId;
    private String resource;
    private String paraType;
    private String paras;
    private String code;
    private String bizId;
    private byte[] paraBytes;
    private int status;
    private Timestamp createTime;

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

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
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

    public String getParaType() {
        return paraType;
    }

    public void setParaType(String paraType) {
        this.paraType = paraType;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public byte[] getParaBytes() {
        return paraBytes;
    }

    public void setParaBytes(byte[] paraBytes) {
        this.paraBytes = paraBytes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    @Override
    public int compareTo(LocalTxLog o) {
        int c = compareText(xid, o.xid);
        if (c != 0) {
            return c;
        }
        c = Long.compare(seq, o.seq);
        if (c != 0) {
            return c;
        }
        return Long.compare(id, o.id);
    }

    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalTxLog)) {
            return false;
        }
        return compareTo((LocalTxLog) obj) == 0;
    }

    @Override
    public int hashCode() {
        return (xid == null ? 0 : xid.hashCode()) * 31 + Long.hashCode(seq) * 17 + Long.hashCode(id);
    }
}
