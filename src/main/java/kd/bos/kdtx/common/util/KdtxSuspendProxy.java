package kd.bos.kdtx.common.util;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.entity.KdtxSuspendInfo;

/**
 * Keeps the global transactions suspended under a local transaction until that local transaction
 * ends. The suspended ones of one local transaction form a stack, so the last one suspended is
 * resumed first.
 */
public class KdtxSuspendProxy {

    /**
     * 本地事务id与其下挂起的全局事务
     */
    private static Map<Long, Stack<KdtxSuspendInfo>> waitCommitMap = new ConcurrentHashMap<>();

    /**
     * 挂起一个全局事务，等待本地事务结束
     */
    public static void addWaitCommit(long dbTxId, KdtxSuspendInfo suspendInfo) {
        // computeIfAbsent is atomic per key on ConcurrentHashMap, so the first two suspensions
        // under one transaction share one stack.
        waitCommitMap.computeIfAbsent(dbTxId, k -> new Stack<>()).push(suspendInfo);
    }

    /**
     * The stack itself, not a copy, so a caller that pops it consumes the entries. Null when
     * nothing was suspended under this local transaction, or for a null id.
     */
    public static Stack<KdtxSuspendInfo> getWaitCommitInfo(Long dbTxId) {
        // ConcurrentHashMap.get throws on a null key, hence this check.
        if (dbTxId == null) {
            return null;
        }
        return waitCommitMap.get(dbTxId);
    }

    /**
     * 清除本地事务的挂起信息
     */
    public static void cleanWaitCommit(long dbTxId) {
        // The whole stack goes, including entries not yet popped, and getWaitCommitInfo returns
        // null afterwards. A caller still holding the stack keeps its contents.
        waitCommitMap.remove(dbTxId);
    }
}
