/*
 * Serializable carrier of the single query key, the xid, given to DtxTxDispatchService.listTxLog;
 * an unset xid stays null.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

/**
 * 查询事务动作日志的参数
 */
public class ListTxLogParam implements Serializable {

    private static final long serialVersionUID = 8123608351024683301L;

    /**
     * 全局事务ID
     */
    private String xid;

    public ListTxLogParam() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
