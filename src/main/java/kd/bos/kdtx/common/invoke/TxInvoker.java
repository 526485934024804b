package kd.bos.kdtx.common.invoke;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.BranchRecord;
import kd.bos.kdtx.common.invoke.factory.Invoker;
import kd.bos.kdtx.common.invoke.factory.TxStore;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Base of the invokers that act on a whole global transaction (the current xid of the request
 * context). Holds the callbacks set for open transactions and the thread that runs an
 * asynchronous commit or rollback.
 */
public abstract class TxInvoker implements Invoker {

    private static final Log log = LogFactory.getLog(TxInvoker.class);

    /**
     * xid -> the callback to tell when that transaction ends. An entry is taken out when it is
     * called.
     */
    public static final Map<String, CallbackInfo> callbackCache = new ConcurrentHashMap<>();

    /**
     * Numbers the worker threads kdtx-async-1, kdtx-async-2, and so on.
     */
    private static final AtomicInteger threadSeq = new AtomicInteger();

    /**
     * A cached pool starts a new thread whenever none is idle, with no upper bound. The threads
     * are daemons, so pending async work does not keep the JVM alive at exit.
     */
    private static final ExecutorService asyncExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "kdtx-async-" + threadSeq.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The xid the request context has open; a missing one is an error.
     */
    protected static String currentXid() {
        String xid = KdtxRequestContext.get().getXid();
        if (StringUtils.isEmpty(xid)) {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        return xid;
    }

    /**
     * The type recorded with the transaction, else the type the request context holds for it.
     */
    protected static int txTypeOf(String xid) {
        Integer txType = TxStore.getTxType(xid);
        return txType != null ? txType : KdtxRequestContext.get().getDtxType();
    }

    /**
     * Runs the work on a background thread whose own request context has the xid open, as the
     * calling thread had it. The calling thread does not wait.
     */
    protected static void runAsync(final String xid, final int dtxType, final Runnable work) {
        asyncExecutor.execute(() -> {
            // This is the worker thread's context, not the caller's.
            KdtxRequestContext context = KdtxRequestContext.get();
            context.pushTx(xid, dtxType);
            try {
                work.run();
            } catch (Throwable e) {
                // Catches Throwable because nobody waits on this work; logging is the only record
                // of a failure.
                log.error("KdtxMonitorLog async work of xid " + xid + " failed", e);
            } finally {
                // Both cleared so the next task on this pooled thread starts without this task's
                // branch id or xid.
                context.setBranchId(null);
                KdtxRequestContext.popDealedTx(xid);
            }
        });
    }

    /**
     * Runs the action on each unfinished root branch of the xid, in seq order, with the request
     * context's branch id set to that branch; an xid that is not the current one (a retry) is
     * made current meanwhile, as the branches read it from the request context. Returns the
     * failures, one line a branch; empty when none failed.
     */
    protected static List<String> forEachBranch(String xid, Function<BranchRecord, String> action) {
        KdtxRequestContext context = KdtxRequestContext.get();
        String callerBranchId = context.getBranchId();
        // Pushed only when the xid differs, so the caller's own open transaction is neither pushed
        // twice nor popped here.
        boolean pushed = !xid.equals(context.getXid());
        if (pushed) {
            context.pushTx(xid, txTypeOf(xid));
        }
        List<String> failures = new ArrayList<>(2);
        try {
            for (BranchRecord branch : TxStore.listRootBranches(xid)) {
                int status = branch.getBranchStatus();
                // Finished branches are skipped, so a retry acts only on branches still open.
                if (status == BranchStatus.COMMITTED.getCode() || status == BranchStatus.ROLLBACKED.getCode()
                        || status == BranchStatus.DISCARD.getCode()) {
                    continue;
                }
                // Set per branch because the action reads the branch id from the context.
                context.setBranchId(branch.getBranchId());
                // Null means success. A non-null string records a failure and the loop continues.
                // An exception from the action ends the loop, and the finally block still restores
                // the context.
                String error = action.apply(branch);
                if (error != null) {
                    failures.add("branch " + branch.getBranchId() + ": " + error);
                }
            }
        } finally {
            // The caller's branch id comes back even if the action threw.
            context.setBranchId(callerBranchId);
            if (pushed) {
                KdtxRequestContext.popDealedTx(xid);
            }
        }
        return failures;
    }

    protected static String rootMessage(Throwable e) {
        Throwable cause = e;
        // Stops at a cause that is its own cause. For example, a RuntimeException wrapping
        // SQLException("deadlock") gives "deadlock"; a null message gives the class name.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }

    /**
     * Hands the result to the callback set for the xid, if any. A callback that cannot be created
     * or that throws is only logged: the transaction has ended either way.
     */
    public static void callback(String xid, DtxResult dtxResult) {
        if (xid == null) {
            return;
        }
        // Removed before the call, so each xid's callback runs at most once, even when callback is
        // reached twice.
        CallbackInfo callbackInfo = callbackCache.remove(xid);
        // An entry with no class name is dropped without a call.
        if (callbackInfo == null || StringUtils.isEmpty(callbackInfo.getClassName())) {
            return;
        }
        try {
            DTXCallback dtxCallback = newCallback(callbackInfo.getClassName());
            dtxCallback.callback(dtxResult);
        } catch (Exception e) {
            log.error("KdtxMonitorLog callback " + callbackInfo.getClassName() + " of xid " + xid + " failed", e);
        }
    }

    /**
     * A new instance through the class's no-argument constructor, which may be non-public (as for
     * an anonymous or nested class). A non-static inner class has none and cannot be called back.
     */
    private static DTXCallback newCallback(String className) throws Exception {
        Class<?> clazz;
        try {
            // Tries the loader of this class first, then the thread's context loader for classes
            // only that loader can see.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                throw e;
            }
            clazz = Class.forName(className, true, loader);
        }
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        // A class that is not a DTXCallback throws ClassCastException here, which callback catches
        // and logs.
        return (DTXCallback) constructor.newInstance();
    }

    /**
     * The result handed to a callback.
     */
    protected static DtxResult buildResult(String xid, int status, boolean success, String message) {
        DtxResult dtxResult = new DtxResult();
        dtxResult.setXid(xid);
        dtxResult.setStatus(status);
        dtxResult.setSuccess(success);
        dtxResult.setMessage(message);
        return dtxResult;
    }
}
