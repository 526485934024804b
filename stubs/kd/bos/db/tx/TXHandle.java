package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's local transaction handle. Only the handle that opened a local
 * transaction ends it: on close it commits every connection the transaction touched (rolls back
 * when marked), closes them, leaves the stack and then tells the listeners. A joined or
 * notSupported handle only leaves the stack.
 */
public final class TXHandle implements AutoCloseable {

    /** Null under notSupported. */
    final TXContext context;

    final Propagation propagation;

    private final boolean owner;

    private boolean closed;

    TXHandle(TXContext context, boolean owner, Propagation propagation) {
        this.context = context;
        this.owner = owner;
        this.propagation = propagation;
    }

    /**
     * The current handle of this thread; null when it holds none.
     */
    public static TXHandle get() {
        return TX.current();
    }

    /**
     * Marks the whole local transaction for rollback, also when called on a joined handle.
     */
    public void markRollback() {
        if (context != null) {
            context.rollbackOnly = true;
        }
    }

    /**
     * Commits what the local transaction has done so far (rolls it back when marked) and tells
     * the listeners registered so far. The transaction stays current for further work, which its
     * opening handle commits on close.
     */
    public void commit() {
        if (context != null && !closed) {
            notifyListeners(settle(false));
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        boolean popped = TX.pop(this);
        if (popped && owner) {
            notifyListeners(settle(true));
        }
    }

    /**
     * Commits or rolls back every connection in the order first used; a failed commit rolls back
     * the rest and the outcome becomes a rollback. Takes the listeners registered so far.
     */
    private Outcome settle(boolean end) {
        Outcome outcome = new Outcome();
        boolean commit = !context.rollbackOnly;
        for (Connection connection : context.connections.values()) {
            try {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } catch (SQLException e) {
                if (outcome.failure == null) {
                    outcome.failure = new IllegalStateException("local transaction " + context.id()
                        + " failed to " + (commit ? "commit" : "roll back"), e);
                }
                commit = false;
                try {
                    connection.rollback();
                } catch (SQLException ignored) {
                    // closing the connection below discards its work
                }
            }
        }
        if (end) {
            for (Connection connection : context.connections.values()) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                    // nothing left to release
                }
            }
            context.connections.clear();
        }
        outcome.committed = commit;
        outcome.listeners.addAll(context.listeners);
        context.listeners.clear();
        context.rollbackOnly = false;
        return outcome;
    }

    /**
     * Calls every listener even when one throws; then throws the commit failure, or else the
     * first listener failure.
     */
    private static void notifyListeners(Outcome outcome) {
        RuntimeException failure = outcome.failure;
        for (CommitListener listener : outcome.listeners) {
            try {
                if (outcome.committed) {
                    listener.onCommitted();
                } else {
                    listener.onRollbacked();
                }
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static final class Outcome {
        boolean committed;
        RuntimeException failure;
        final List<CommitListener> listeners = new ArrayList<>(2);
    }
}
