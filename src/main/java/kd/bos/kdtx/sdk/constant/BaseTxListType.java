/*
 * Enumerates the kinds of transaction list that can be requested, each constant carrying a fixed
 * lowercase string key that getName returns.
 */
package kd.bos.kdtx.sdk.constant;

/**
 * 列表类型
 */
public enum BaseTxListType {
    /** 全部事务 */
    TX_ALL("tx_all"),
    /** 全部异常事务 */
    EXCEPTION_TX_ALL("exception_tx_all"),
    /** 待处理异常事务 */
    EXCEPTION_TX_TO_HANDLE("exception_tx_to_handle"),
    /** 处理成功异常事务 */
    EXCEPTION_TX_HANDEL_SUCCESS("exception_tx_handel_success"),
    /** 处理失败异常事务 */
    EXCEPTION_TX_HANDEL_FAIL("exception_tx_handel_fail");

    /**
     * Set only by the constructor, so each key stays fixed.
     */
    private String name;

    private BaseTxListType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
