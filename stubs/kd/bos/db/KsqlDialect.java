package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's SQL dialect layer, the part the table scripts use, on H2:
 * "IF [NOT] EXISTS (SELECT ... FROM KSQL_USERTABLES|KSQL_INDEXES|KSQL_USERCOLUMNS ...) stmt" is
 * checked against INFORMATION_SCHEMA before stmt runs, "EXEC P_ALTERPK" and "EXEC p_AlterColumn"
 * become ALTER TABLE. H2 takes the column types (DATETIME, NCLOB, BLOB) as written.
 */
final class KsqlDialect {

    private static final Pattern IF_EXISTS = Pattern.compile("^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(", Pattern.CASE_INSENSITIVE);

    private static final Pattern EXEC = Pattern.compile("^\\s*EXEC(?:UTE)?\\s+(\\w+)\\s*(.*?)[\\s;]*$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** The platform's catalogue views over H2's INFORMATION_SCHEMA, upper-cased like the platform's. */
    private static final String[][] CATALOGUE = {
        {"KSQL_USERTABLES", "SELECT UPPER(TABLE_NAME) AS KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA"},
        {"KSQL_INDEXES", "SELECT UPPER(INDEX_NAME) AS KSQL_INDNAME, UPPER(TABLE_NAME) AS KSQL_INDTABNAME"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"},
        {"KSQL_USERCOLUMNS", "SELECT UPPER(TABLE_NAME) AS KSQL_COL_TABNAME, UPPER(COLUMN_NAME) AS KSQL_COL_NAME"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA"},
    };

    private KsqlDialect() {
    }

    static boolean handles(String sql) {
        return IF_EXISTS.matcher(sql).find() || EXEC.matcher(sql).matches();
    }

    static void execute(Connection connection, String sql) throws SQLException {
        Matcher ifExists = IF_EXISTS.matcher(sql);
        if (ifExists.find()) {
            boolean negated = ifExists.group(1) != null;
            int open = ifExists.end() - 1;
            int close = closingParen(sql, open);
            boolean exists = exists(connection, sql.substring(open + 1, close));
            String statement = sql.substring(close + 1).trim();
            if (exists != negated && !statement.isEmpty()) {
                if (handles(statement)) {
                    execute(connection, statement);
                } else {
                    run(connection, statement);
                }
            }
            return;
        }
        Matcher exec = EXEC.matcher(sql);
        if (!exec.matches()) {
            throw new SQLException("not a platform script statement: " + sql);
        }
        String procedure = exec.group(1).toUpperCase(Locale.ROOT);
        List<String> args = arguments(exec.group(2));
        if ("P_ALTERPK".equals(procedure)) {
            alterPk(connection, args);
        } else if ("P_ALTERCOLUMN".equals(procedure)) {
            alterColumn(connection, args);
        } else {
            throw new SQLException("unknown platform procedure " + exec.group(1) + ": " + sql);
        }
    }

    /**
     * Splits a script at ';' outside quotes, dropping "--" comments and empty statements.
     */
    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (!quoted && c == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-') {
                while (i < script.length() && script.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                addStatement(statements, current);
            } else {
                current.append(c);
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }

    private static int closingParen(String sql, int open) throws SQLException {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("unbalanced parentheses: " + sql);
    }

    /**
     * Runs the condition's query with each KSQL_ catalogue name replaced by its view.
     */
    private static boolean exists(Connection connection, String condition) throws SQLException {
        String query = condition;
        for (String[] view : CATALOGUE) {
            query = Pattern.compile("\\b" + view[0] + "\\b", Pattern.CASE_INSENSITIVE).matcher(query)
                .replaceAll(Matcher.quoteReplacement("(" + view[1] + ") " + view[0]));
        }
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            return rs.next();
        }
    }

    /**
     * EXEC P_ALTERPK 'pkName', 'table', 'col1,col2', 'flag': the table's primary key becomes the
     * given columns under the given name; an equal key is left alone.
     */
    private static void alterPk(Connection connection, List<String> args) throws SQLException {
        if (args.size() < 3) {
            throw new SQLException("P_ALTERPK needs a key name, a table and columns: " + args);
        }
        String pkName = name(args.get(0));
        String table = name(args.get(1));
        List<String> columns = new ArrayList<>();
        for (String column : args.get(2).split(",")) {
            columns.add(name(column.trim()).toUpperCase(Locale.ROOT));
        }
        String existingName = null;
        List<String> existing = new ArrayList<>();
        String sql = "SELECT tc.CONSTRAINT_NAME, UPPER(kcu.COLUMN_NAME)"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu"
            + " ON kcu.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
            + " WHERE tc.TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(tc.TABLE_NAME) = ?"
            + " AND tc.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY kcu.ORDINAL_POSITION";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, table.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    existingName = rs.getString(1);
                    existing.add(rs.getString(2));
                }
            }
        }
        if (existing.equals(columns)) {
            return;
        }
        if (existingName != null) {
            run(connection, "ALTER TABLE " + table + " DROP CONSTRAINT \"" + existingName + "\"");
        }
        run(connection, "ALTER TABLE " + table + " ADD CONSTRAINT " + pkName + " PRIMARY KEY ("
            + String.join(", ", columns) + ")");
    }

    /**
     * EXEC p_AlterColumn 'table', 'column', 'type', 'NULL'|'NOT NULL', ...: the column gets the
     * type and nullability, or is added with them when missing. The later arguments are platform
     * bookkeeping H2 does not need.
     */
    private static void alterColumn(Connection connection, List<String> args) throws SQLException {
        if (args.size() < 3) {
            throw new SQLException("p_AlterColumn needs a table, a column and a type: " + args);
        }
        String table = name(args.get(0));
        String column = name(args.get(1));
        String type = args.get(2).trim();
        if (!type.matches("[A-Za-z][A-Za-z0-9_ ]*(\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))?")) {
            throw new SQLException("unexpected column type " + type);
        }
        String nullable = args.size() > 3 ? args.get(3).trim().toUpperCase(Locale.ROOT) : "";
        boolean notNull = nullable.equals("NOT NULL");
        boolean present;
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?")) {
            ps.setString(1, table.toUpperCase(Locale.ROOT));
            ps.setString(2, column.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                present = rs.next();
            }
        }
        if (!present) {
            run(connection, "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + (notNull ? " NOT NULL" : ""));
            return;
        }
        run(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DATA TYPE " + type);
        if (notNull) {
            run(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET NOT NULL");
        } else if (nullable.equals("NULL")) {
            run(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET NULL");
        }
    }

    /**
     * The procedure's arguments: quoted strings (with '' for a quote) or bare words, comma separated.
     */
    private static List<String> arguments(String text) throws SQLException {
        List<String> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (c == '\'') {
                StringBuilder arg = new StringBuilder();
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw new SQLException("unterminated argument: " + text);
                    }
                    char d = text.charAt(i++);
                    if (d == '\'') {
                        if (i < text.length() && text.charAt(i) == '\'') {
                            arg.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        arg.append(d);
                    }
                }
                args.add(arg.toString());
            } else {
                int start = i;
                while (i < text.length() && text.charAt(i) != ',') {
                    i++;
                }
                args.add(text.substring(start, i).trim());
            }
        }
        return args;
    }

    private static String name(String name) throws SQLException {
        String trimmed = name.trim();
        if (!NAME.matcher(trimmed).matches()) {
            throw new SQLException("unexpected name " + name);
        }
        return trimmed;
    }

    private static void run(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
