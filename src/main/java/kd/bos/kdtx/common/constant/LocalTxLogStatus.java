/*
 * Integer codes for the three states of a local transaction message: unpublished is 0, published
 * is 1 and rolled back is 2.
 */
package kd.bos.kdtx.common.constant;

/**
 * 本地事务消息状态，存于 fsecondstatus
 */
public enum LocalTxLogStatus {

    /** 未发布 */
    UNPUBLISHED(0),
    /** 已发布 */
    PUBLISHED(1),
    /** 已回滚 */
    ROLLBACKED(2);

    private int code;

    LocalTxLogStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
