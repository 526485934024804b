package kd.bos.kdtx.common.constant;

/**
 * 分布式事务服务所在应用
 */
public enum AppInfo {

    /**
     * App id of the transaction service app that answers DtxTxDispatchService.
     */
    APP_ID("kdtx");

    private String name;

    /**
     * This name is the appId written into the consumer config for DtxTxDispatchService.
     */
    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
