package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's local transaction manager: a per-thread stack of TXHandles over
 * H2 connections. requiresNew opens a local transaction and suspends the current one, required
 * joins the current one or opens one, notSupported runs without one until its handle closes.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return push(new TXHandle(new TXContext(), true, Propagation.REQUIRES_NEW));
    }

    /**
     * The tag only labels the transaction on the platform; here it is the same as requiresNew().
     */
    public static TXHandle requiresNew(String tag) {
        return requiresNew();
    }

    public static TXHandle required() {
        TXContext current = __getTXContext();
        if (current != null) {
            return push(new TXHandle(current, false, Propagation.REQUIRED));
        }
        return push(new TXHandle(new TXContext(), true, Propagation.REQUIRED));
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, false, Propagation.NOT_SUPPORTED));
    }

    public static boolean inTX() {
        return __getTXContext() != null;
    }

    /**
     * How the current handle was opened; null when the thread holds no handle.
     */
    public static Propagation getPropagation() {
        TXHandle handle = current();
        return handle == null ? null : handle.propagation;
    }

    /**
     * The current local transaction; null outside one (and under notSupported).
     */
    public static TXContext __getTXContext() {
        TXHandle handle = current();
        return handle == null ? null : handle.context;
    }

    public static void addCommitListener(CommitListener listener) {
        TXContext context = __getTXContext();
        if (context == null) {
            throw new IllegalStateException("no local transaction to listen to");
        }
        context.listeners.add(listener);
    }

    /**
     * The first route written by execute, update or executeBatch in the current transaction;
     * null when it has written nothing.
     */
    public static String getWrittenRouteKey() {
        TXContext context = __getTXContext();
        return context == null ? null : context.writtenRouteKey;
    }

    static TXHandle current() {
        Deque<TXHandle> stack = STACK.get();
        return stack == null ? null : stack.peek();
    }

    private static TXHandle push(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            STACK.set(stack);
        }
        stack.push(handle);
        return handle;
    }

    /**
     * Takes the handle off this thread's stack, closing first any handle opened after it and left
     * open. False when the handle is not on the stack.
     */
    static boolean pop(TXHandle handle) {
        Deque<TXHandle> stack = STACK.get();
        if (stack == null || !stack.contains(handle)) {
            return false;
        }
        while (stack.peek() != handle) {
            stack.peek().close();
        }
        stack.pop();
        if (stack.isEmpty()) {
            STACK.remove();
        }
        return true;
    }
}
