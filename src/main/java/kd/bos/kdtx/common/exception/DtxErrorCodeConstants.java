/*
 * Enumerates the distributed transaction error codes, each pairing a code string with a message. A
 * static map from code to constant lets a code read back from an ErrorCode find its constant
 * again. The static initializer fills the map once from values(), after every constant exists, and
 * valueOfCode only reads it afterwards.
 */
package kd.bos.kdtx.common.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * 分布式事务错误码。每个错误码唯一，可通过 valueOfCode 由编码找回常量。
 */
public enum DtxErrorCodeConstants {

    XID_EMPTY("KDTX-0001", "全局事务ID为空"),
    TXCODE_EMPTY("KDTX-0002", "事务场景编码为空"),
    DTX_NOT_BEGIN("KDTX-0003", "分布式事务未开启"),
    DTX_NOT_REPEAT_BEGIN("KDTX-0004", "分布式事务已开启，不能重复开启"),
    SESSION_EMPTY("KDTX-0005", "分布式事务会话为空，请先开启事务"),
    LOCAL_TX_EMPTY("KDTX-0006", "本地事务未开启，请在本地事务中注册分支"),
    DB_ROUTE_EMPTY("KDTX-0007", "数据库路由为空，请先写业务库"),
    CLOUDID_OR_APPID_EMPTY("KDTX-0008", "云ID、应用ID或服务名为空"),
    MAX_PARAM_SIZE("KDTX-0009", "分支参数超过最大长度"),
    CASCADE_REGISTER_ERROR("KDTX-0101", "级联分支注册或提交失败"),
    INVOKE_CASCADE_XID_EMPTY("KDTX-0102", "级联调用时全局事务ID为空"),
    INVOKE_CASCADE_CLOUDID_EMPTY("KDTX-0103", "级联调用时云ID为空"),
    INVOKE_CASCADE_APPID_EMPTY("KDTX-0104", "级联调用时应用ID为空"),
    INVOKE_CASCADE_PARENTBRANCHID_EMPTY("KDTX-0105", "级联调用时父分支ID为空"),
    INVOKE_CASCADE_SERVICENAME_EMPTY("KDTX-0106", "级联调用时服务名为空"),
    INVOKE_CASCADE_LEVEL_ERROR("KDTX-0107", "级联调用层级超过上限"),
    INVOKE_CASCADE_CASCADESEQ_START_ERROR("KDTX-0108", "级联序号必须从1开始"),
    INVOKE_CASCADE_CASCADESEQ_SAME_ERROR("KDTX-0109", "级联序号与已有分支重复"),
    INVOKE_CASCADE_CASCADESEQ_LESS_ERROR("KDTX-0110", "级联序号小于已有分支的最大序号");

    /**
     * A plain HashMap is enough because it is written only during class initialization and only
     * read after that.
     */
    private static final Map<String, DtxErrorCodeConstants> CODE_MAP = new HashMap<>();

    static {
        for (DtxErrorCodeConstants constants : values()) {
            // Two constants sharing a code would leave only the later one in the map; the codes
            // listed here are all distinct, from KDTX-0001 to KDTX-0009 and from KDTX-0101 to
            // KDTX-0110.
            CODE_MAP.put(constants.errorCode, constants);
        }
    }

    private String errorCode;
    private String errorMessage;

    DtxErrorCodeConstants(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Finds the constant whose error code equals code; null for an unknown or null code.
     */
    public static DtxErrorCodeConstants valueOfCode(String code) {
        if (code == null) {
            return null;
        }
        // Matching is exact and case-sensitive: "KDTX-0003" gives DTX_NOT_BEGIN, while "kdtx-0003"
        // or " KDTX-0003" give null.
        return CODE_MAP.get(code);
    }
}
