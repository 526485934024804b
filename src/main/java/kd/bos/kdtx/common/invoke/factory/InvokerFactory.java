package kd.bos.kdtx.common.invoke.factory;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * The coordinator's operations by invoke type. One shared, stateless invoker per type; the state
 * they work on is the request context of the calling thread and the coordinator tables.
 */
public class InvokerFactory {

    /**
     * Filled only in the static initializer and never changed afterwards; lookups only read it.
     */
    private static final Map<InvokeType, Invoker> invokers = new EnumMap<>(InvokeType.class);

    static {
        invokers.put(InvokeType.TX_BEGIN, new TxBeginInvoker());
        invokers.put(InvokeType.BRANCH_REGISTER, new BranchRegisterInvoker());
        invokers.put(InvokeType.CASCADE_BRANCH_REGISTER, new CascadeBranchRegisterInvoker());
        invokers.put(InvokeType.PREPARE, new BranchPrepareInvoker());
        invokers.put(InvokeType.BRANCH_COMMIT, new BranchCommitInvoker());
        invokers.put(InvokeType.TX_COMMIT, new TxCommitInvoker());
        invokers.put(InvokeType.TX_ROLLBACK, new TxRollbackInvoker());
        invokers.put(InvokeType.SET_BUSINESS_INFO, new SetBusinessInfoInvoker());
    }

    /**
     * Serves every invoke type in the map, not only TCC ones. A null type or one without an
     * invoker throws KdtxException; it never returns null.
     */
    public static Invoker getTCCInvoker(InvokeType invokeType) {
        if (invokeType == null) {
            throw new KdtxException("invoke type can not be null");
        }
        Invoker invoker = invokers.get(invokeType);
        if (invoker == null) {
            throw new KdtxException("no invoker for invoke type " + invokeType);
        }
        return invoker;
    }
}
