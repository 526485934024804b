/*
 * Instances come from LocalTxDbHelper.getLocalTxLogList, one per selected row, and are gathered in
 * a TreeSet, so compareTo sets both the order and identity there: two logs with the same id count
 * as one, while logs with different ids stay apart.
 */
package kd.bos.kdtx.common.localtx;

/**
 * One row of T_DTX_LOCAL_TX_LOG: a branch message stored in the business database inside the
 * business transaction, with the columns a message is recovered from. Ordered by id.
 */
public class LocalTxLog implements Comparable<LocalTxLog> {

    /**
     * Row id from FID, the only field compareTo reads; it has a setter but no getter.
     */
    private long id;
    /**
     * Text values that LocalTxDbHelper.insert stored while missing read back as empty text rather
     * than null.
     */
    private String xid;
    private String cloudId;
    private String appId;
    private String resource;
    private String paraType;
    private String paras;
    private String bizId;
    private byte[] paraBytes;

    public void setId(long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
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

    @Override
    public int compareTo(LocalTxLog o) {
        // Long.compare is used instead of subtracting ids, which could overflow: Long.MIN_VALUE
        // minus 1 wraps to a positive result.
        return Long.compare(id, o.id);
    }
}
