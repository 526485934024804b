package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务Distributed transaction, 给kdtx增加工具类
 *
 */
@SdkPublic
public class DTX {


    /**
     * 开启新的本地事务并开始一个EC分布式事务
     *
     * @param scenesCode 业务场景标识
     * @return txHandle DTXHandle
     */
    public static DTXHandle requiresNew(String scenesCode, String tag, DBRoute dbRoute, boolean waitAllDone,
            boolean oneByOne) {
        TXHandle txHandle;
        // An empty or null tag opens an untagged local transaction.
        if (StringUtils.isEmpty(tag)) {
            txHandle = TX.requiresNew();
        } else {
            txHandle = TX.requiresNew(tag);
        }
        // waitAllDone 为 false 时异步提交；此时 oneByOne 为 false 则以MQ模式运行
        boolean isAsync = false;
        boolean runMqModel = false;
        if (!waitAllDone) {
            isAsync = true;
            runMqModel = !oneByOne;
        }
        return new DTXHandle(txHandle, scenesCode, isAsync, runMqModel, dbRoute);
    }

    /**
     * 开启新的本地事务并开始一个EC分布式事务
     *
     * @param scenesCode 业务场景标识
     * @return txHandle DTXHandle
     */
    public static DTXHandle requiresNew(String scenesCode) {
        // With waitAllDone and oneByOne both false, this overload is async and runs in MQ mode.
        return requiresNew(scenesCode, null, null, false, false);
    }

    /**
     * 开启新的本地事务并开始一个EC分布式事务
     *
     * @param scenesCode 业务场景标识
     * @return txHandle DTXHandle
     */
    public static DTXHandle requiresNew(String scenesCode, DBRoute dbRoute) {
        return requiresNew(scenesCode, null, dbRoute, false, false);
    }

    /**
     * 开启新的本地事务并开始一个EC分布式事务
     *
     * @param scenesCode 业务场景标识
     * @return txHandle DTXHandle
     */
    public static DTXHandle requiresNew(String scenesCode, DBRoute dbRoute, boolean waitAllDone) {
        // oneByOne is true here, so waitAllDone=false gives async without MQ.
        return requiresNew(scenesCode, null, dbRoute, waitAllDone, true);
    }

    /**
     * 开启新的本地事务并开始一个EC分布式事务
     *
     * @param scenesCode 业务场景标识
     * @return txHandle DTXHandle
     */
    public static DTXHandle requiresNew(String scenesCode, boolean waitAllDone) {
        return requiresNew(scenesCode, null, null, waitAllDone, true);
    }

}
