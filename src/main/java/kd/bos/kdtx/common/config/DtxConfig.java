/*
 * Each getter below maps one property key to a typed value with its own fallback. Integer settings
 * go through getInt and boolean settings through getBoolean. canRunMqMode is the only getter that
 * combines a property with a caller's flag.
 */
package kd.bos.kdtx.common.config;

/**
 * 分布式事务配置，读取系统属性，未设置或无法解析时使用默认值。
 * 每次调用都重新读取，所以运行中修改属性立即生效。
 */
public class DtxConfig {

    /**
     * 是否允许以 MQ 模式运行（发布消息代替注册分支并提交）
     */
    public static final String MQ_MODE = "kdtx.mq.mode";

    /**
     * TCC 分支可保存的恢复数据条数上限
     */
    public static final String TCC_SAVE_DATA_LIMIT = "kdtx.tcc.saveData.limit";

    /**
     * 是否自动创建业务库上的本地事务表
     */
    public static final String BIZ_TABLE_AUTO_INIT = "kdtx.bizTable.autoInit";

    /**
     * 分支参数最大字节数
     */
    public static final String MAX_PARAM_SIZE = "kdtx.param.maxSize";

    /**
     * 分支 try 超时（毫秒）
     */
    public static final String BRANCH_PREPARE_TIMEOUT = "kdtx.branchPrepare.timeout";

    /**
     * 分支提交超时（毫秒）
     */
    public static final String BRANCH_COMMIT_TIMEOUT = "kdtx.branchCommit.timeout";

    /**
     * 分支回滚超时（毫秒）
     */
    public static final String BRANCH_ROLLBACK_TIMEOUT = "kdtx.branchRollback.timeout";

    /**
     * 分支调度服务注册的超时（毫秒）
     */
    public static final String BRANCH_DISPATCH_SERVICE_TIMEOUT = "kdtx.branchDispatch.service.timeout";

    /**
     * 分支调度服务注册的重试次数
     */
    public static final String BRANCH_DISPATCH_SERVICE_RETRIES = "kdtx.branchDispatch.service.retries";

    /**
     * 分支 try 在本地的重试次数
     */
    public static final String BRANCH_PREPARE_LOCAL_RETRIES = "kdtx.branchPrepare.local.retries";

    /**
     * 级联调用的最大层级（含发起分支）
     */
    public static final String CASCADE_LEVEL = "kdtx.cascade.level";

    /**
     * True only when the session asks for MQ mode and kdtx.mq.mode is "true" (default false).
     */
    public static boolean canRunMqMode(boolean runMqModel) {
        return runMqModel && getBoolean(MQ_MODE, false);
    }

    public static int getTCCSaveDataLimit() {
        // With the property unset, a TCC branch may keep up to 10 recovery records.
        return getInt(TCC_SAVE_DATA_LIMIT, 10);
    }

    public static boolean getBizTableAutoInit() {
        return getBoolean(BIZ_TABLE_AUTO_INIT, true);
    }

    public static int getMaxParamSize() {
        // The default is 1048576 bytes (1 MiB).
        return getInt(MAX_PARAM_SIZE, 1024 * 1024);
    }

    public static int getBranchPrepareTimeout() {
        // 20000 ms, or 20 seconds. Commit and rollback timeouts use the same default.
        return getInt(BRANCH_PREPARE_TIMEOUT, 20000);
    }

    public static int getBranchCommitTimeout() {
        return getInt(BRANCH_COMMIT_TIMEOUT, 20000);
    }

    public static int getBranchRollbackTimeout() {
        return getInt(BRANCH_ROLLBACK_TIMEOUT, 20000);
    }

    public static int getBranchDispatchServiceTimeout() {
        // The default is 30000 ms, and the matching retries setting defaults to 0.
        return getInt(BRANCH_DISPATCH_SERVICE_TIMEOUT, 30000);
    }

    public static int getBranchDispatchServiceRetries() {
        return getInt(BRANCH_DISPATCH_SERVICE_RETRIES, 0);
    }

    public static int getBranchPrepareLocalRetries() {
        return getInt(BRANCH_PREPARE_LOCAL_RETRIES, 3);
    }

    public static int getCascadeLevel() {
        return getInt(CASCADE_LEVEL, 3);
    }

    private static int getInt(String key, int defaultValue) {
        String value = System.getProperty(key);
        // A blank value counts as unset, so "  " gives the default instead of reaching the parse.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // The value is trimmed first, so " 500 " parses as 500. Text outside the int range,
            // such as "3000000000", throws NumberFormatException and falls back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Anything other than "true" or "false" (ignoring case and spaces) gives the default.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        // Unlike getInt, this method has no special case for an empty string. An empty string
        // simply matches neither comparison below and yields the default.
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
