package kd.bos.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Stand-in for the platform's per-thread distributed transaction request context. The open global
 * transactions form a stack: pushTx makes an xid current, popDealedTx drops it and the previous
 * one is current again.
 */
public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT = ThreadLocal.withInitial(KdtxRequestContext::new);

    private final Deque<OpenTx> txStack = new ArrayDeque<>();
    private String branchId;
    private boolean committed = true;
    private boolean first = true;
    private long localTxId;

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    /**
     * Drops the most recently pushed entry for this xid; an unknown or null xid changes nothing.
     */
    public static void popDealedTx(String xid) {
        if (xid == null) {
            return;
        }
        Iterator<OpenTx> it = get().txStack.iterator();
        while (it.hasNext()) {
            if (xid.equals(it.next().xid)) {
                it.remove();
                return;
            }
        }
    }

    public void pushTx(String xid, int dtxType) {
        txStack.push(new OpenTx(xid, dtxType));
    }

    /**
     * Null when no global transaction is open on this thread.
     */
    public String getXid() {
        OpenTx top = txStack.peek();
        return top == null ? null : top.xid;
    }

    /**
     * -1 when no global transaction is open on this thread.
     */
    public int getDtxType() {
        OpenTx top = txStack.peek();
        return top == null ? -1 : top.dtxType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public long getLocalTxId() {
        return localTxId;
    }

    public void bindLocalTx(long dbTxId) {
        this.localTxId = dbTxId;
    }

    /**
     * The suspended transactions themselves are kept by KdtxSuspendProxy, per local transaction;
     * this context keeps no count of them, so there is nothing to lower here.
     */
    public void decrWaitCommitSize() {
    }

    private static class OpenTx {
        private final String xid;
        private final int dtxType;

        OpenTx(String xid, int dtxType) {
            this.xid = xid;
            this.dtxType = dtxType;
        }
    }
}
