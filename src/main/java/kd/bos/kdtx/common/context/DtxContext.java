/*
 * Holds per-thread transaction settings in a map keyed by private string constants, read and
 * written through static accessor pairs. String values come back null when unset, and boolean
 * flags come back false. isSetBusinessType also checks, through TxStore, the scene of the
 * transaction whose xid is on the current KdtxRequestContext. remove drops everything for the
 * thread. On pooled threads it must run when the transaction work ends, or later work on that
 * thread sees stale values.
 */
package kd.bos.kdtx.common.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.invoke.factory.TxStore;

/**
 * 全局事务开启、注册分支时传给事务协调器的上下文（按线程）
 */
public class DtxContext {

    /**
     * Each thread gets its own map; pooled threads keep it until remove is called.
     */
    private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(() -> new HashMap<>());

    /**
     * These keys are private, so only the setters below write to the map. That keeps each key's
     * value type matching the cast in its getter.
     */
    private static final String TX_CODE = "tx_code";
    private static final String TX_TYPE = "tx_type";
    private static final String BRANCH_CODE = "branch_code";
    private static final String DB_ROUTE = "db_route";
    private static final String RUN_MQ_MODEL = "run_mq_model";
    private static final String ASYNC_COMMIT = "async_commit";
    private static final String ASYNC_ROLLBACK = "async_rollback";
    private static final String BUSINESS_TYPE = "business_type";
    private static final String BUSINESS_IDS = "business_ids";

    /**
     * 事务场景编码
     */
    public static String getTxCode() {
        return (String) threadLocal.get().get(TX_CODE);
    }

    public static void setTxCode(String txCode) {
        threadLocal.get().put(TX_CODE, txCode);
    }

    /**
     * 事务类型，DtxType 编码的文本
     */
    public static String getTxType() {
        return (String) threadLocal.get().get(TX_TYPE);
    }

    public static void setTxType(String txType) {
        threadLocal.get().put(TX_TYPE, txType);
    }

    /**
     * 分支场景编码
     */
    public static String getBranchCode() {
        return (String) threadLocal.get().get(BRANCH_CODE);
    }

    public static void setBranchCode(String branchCode) {
        threadLocal.get().put(BRANCH_CODE, branchCode);
    }

    /**
     * 业务库路由 key
     */
    public static String getDbRoute() {
        return (String) threadLocal.get().get(DB_ROUTE);
    }

    public static void setDbRoute(String dbRoute) {
        threadLocal.get().put(DB_ROUTE, dbRoute);
    }

    public static boolean isRunMqModel() {
        return getBoolean(RUN_MQ_MODEL);
    }

    public static void setRunMqModel(boolean runMqModel) {
        // The flag is autoboxed to Boolean when stored. getBoolean unboxes it again.
        threadLocal.get().put(RUN_MQ_MODEL, runMqModel);
    }

    public static boolean isAsyncCommit() {
        return getBoolean(ASYNC_COMMIT);
    }

    public static void setAsyncCommit(boolean asyncCommit) {
        threadLocal.get().put(ASYNC_COMMIT, asyncCommit);
    }

    public static boolean isAsyncRollback() {
        return getBoolean(ASYNC_ROLLBACK);
    }

    public static void setAsyncRollback(boolean asyncRollback) {
        threadLocal.get().put(ASYNC_ROLLBACK, asyncRollback);
    }

    /**
     * 业务类型
     */
    public static String getBusinessType() {
        return (String) threadLocal.get().get(BUSINESS_TYPE);
    }

    public static void setBusinessType(String businessType) {
        threadLocal.get().put(BUSINESS_TYPE, businessType);
    }

    /**
     * True when a non-empty business type has been set on this thread, or is configured on the
     * scene of the current transaction.
     */
    public static boolean isSetBusinessType() {
        String businessType = getBusinessType();
        if (businessType != null && !businessType.isEmpty()) {
            return true;
        }
        // The xid comes from the request context, not from this map, so the scene lookup follows
        // the request's current transaction.
        String xid = KdtxRequestContext.get().getXid();
        // The && short-circuits, so TxStore is consulted only when this thread has no business
        // type and an xid is present. For example, a null type with xid "x1" and a scene type of
        // "" gives false.
        return xid != null && !xid.isEmpty() && !TxStore.getSceneBusinessType(xid).isEmpty();
    }

    /**
     * 业务ID列表
     */
    @SuppressWarnings("unchecked")
    public static List<String> getBusinessIds() {
        // The cast is unchecked. It returns the very list passed to setBusinessIds, or null if
        // none was set.
        return (List<String>) threadLocal.get().get(BUSINESS_IDS);
    }

    public static void setBusinessIds(List<String> businessIds) {
        threadLocal.get().put(BUSINESS_IDS, businessIds);
    }

    /**
     * Drops every value of this thread at once.
     */
    public static void remove() {
        // Removing the ThreadLocal entry, rather than clearing the map, lets the next access
        // create a fresh empty map through withInitial.
        threadLocal.remove();
    }

    /**
     * False when the flag has not been set.
     */
    private static boolean getBoolean(String key) {
        Object value = threadLocal.get().get(key);
        // Unboxes the stored Boolean. Null means the flag was never set on this thread and maps to
        // false.
        return value == null ? false : (boolean) value;
    }
}
