/*
 * The single constant TCC carries the string key "tcc", which getName returns.
 */
package kd.bos.kdtx.sdk.constant;

/**
 * 事务类型
 */
public enum TxType {

    TCC("tcc");


    private String name;

    private TxType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
