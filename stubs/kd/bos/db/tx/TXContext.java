package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Stand-in for the platform's local transaction context: one local transaction with its id, the
 * JDBC connection it holds per database, the first route written in it, its rollback mark and
 * its commit listeners. TXHandle ends it.
 */
public final class TXContext {

    private static final AtomicLong IDS = new AtomicLong();

    private final long id = IDS.incrementAndGet();

    /** Per database, in the order first used. */
    final Map<String, Connection> connections = new LinkedHashMap<>(4);

    final List<CommitListener> listeners = new ArrayList<>(2);

    String writtenRouteKey;

    boolean rollbackOnly;

    TXContext() {
    }

    public long id() {
        return id;
    }

    /**
     * Used by kd.bos.db.DB: the connection this transaction holds for a database, opened with
     * autocommit off on first use. A write records the route key when nothing was written before.
     */
    public Connection connection(String databaseKey, String routeKey, boolean write,
                                 Function<String, Connection> opener) {
        Connection connection = connections.get(databaseKey);
        if (connection == null) {
            connection = opener.apply(databaseKey);
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                    // already unusable
                }
                throw new IllegalStateException("cannot start a local transaction on " + databaseKey, e);
            }
            connections.put(databaseKey, connection);
        }
        if (write && writtenRouteKey == null) {
            writtenRouteKey = routeKey;
        }
        return connection;
    }
}
