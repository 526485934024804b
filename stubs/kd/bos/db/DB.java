package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;

/**
 * Stand-in for the host platform's database access: each route key is one H2 in-memory
 * database (jdbc:h2:mem:KEY, kept for the life of the JVM; "base" and "sys" are the same
 * one). Inside a local transaction a call uses that transaction's connection for the database,
 * outside one it autocommits. Query results are never reused from H2's cache, so a query inside a
 * transaction sees what others committed meanwhile. The platform's table-script dialect is
 * translated by KsqlDialect.
 * SQL errors come back unchecked.
 */
public class DB {

    private static final String SCHEMA_RESOURCE = "/kdtx-schema.sql";

    private static volatile boolean baseReady;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, false, sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params);
                 ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /**
     * Runs one statement; a statement in the platform's table-script dialect (IF [NOT] EXISTS
     * over the KSQL_ catalogue, EXEC P_ALTERPK / p_AlterColumn) is translated first.
     */
    public static void execute(DBRoute route, String sql, Object... params) {
        run(route, true, sql, connection -> {
            if (KsqlDialect.handles(sql)) {
                KsqlDialect.execute(connection, sql);
            } else {
                try (PreparedStatement ps = prepare(connection, sql, params)) {
                    ps.execute();
                }
            }
            return null;
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, true, sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return run(route, true, sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /**
     * Whether the route's database has the table, from H2's catalogue, ignoring case.
     */
    public static boolean exitsTable(DBRoute route, String table) {
        String sql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
            + " AND UPPER(TABLE_NAME) = UPPER(?)";
        return query(route, sql, new Object[] {table}, ResultSet::next);
    }

    private interface Work<T> {
        T apply(Connection connection) throws Exception;
    }

    private static <T> T run(DBRoute route, boolean write, String sql, Work<T> work) {
        String databaseKey = route.databaseKey();
        TXContext tx = TX.__getTXContext();
        try {
            if (tx != null) {
                return work.apply(tx.connection(databaseKey, route.getRouteKey(), write, DB::open));
            }
            try (Connection connection = open(databaseKey)) {
                return work.apply(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("SQL failed on route " + route.getRouteKey() + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params)
        throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * A new autocommit connection to the database; the base database gets the schema resource
     * the first time.
     */
    private static Connection open(String databaseKey) {
        if ("base".equals(databaseKey) && !baseReady) {
            createSchema();
        }
        try {
            return DriverManager.getConnection("jdbc:h2:mem:" + databaseKey + ";DB_CLOSE_DELAY=-1;OPTIMIZE_REUSE_RESULTS=FALSE", "sa", "");
        } catch (SQLException e) {
            throw new RuntimeException("cannot open database " + databaseKey, e);
        }
    }

    /**
     * Runs the ';'-separated statements of the schema resource once; a missing resource is
     * skipped. A failing statement is reported once and not retried.
     */
    private static synchronized void createSchema() {
        if (baseReady) {
            return;
        }
        try {
            runSchema();
        } finally {
            baseReady = true;
        }
    }

    private static void runSchema() {
        String script = readSchema();
        if (script == null) {
            return;
        }
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:base;DB_CLOSE_DELAY=-1;OPTIMIZE_REUSE_RESULTS=FALSE", "sa", "");
             Statement statement = connection.createStatement()) {
            for (String sql : KsqlDialect.split(script)) {
                try {
                    if (KsqlDialect.handles(sql)) {
                        KsqlDialect.execute(connection, sql);
                    } else {
                        statement.execute(sql);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(SCHEMA_RESOURCE + " failed at: " + sql, e);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("cannot open database base", e);
        }
    }

    private static String readSchema() {
        try (InputStream in = DB.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + SCHEMA_RESOURCE, e);
        }
    }
}
