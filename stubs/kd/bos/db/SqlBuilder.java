package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the platform's SQL builder: SQL text and its parameters collected piece by piece
 * for DB.query.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            for (Object param : params) {
                this.params.add(param);
            }
        }
        return this;
    }

    /**
     * Appends "column in (?,?,...)" with one parameter per value; no values give "1 = 0", which
     * matches no row.
     */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))) {
            sql.append(' ');
        }
        if (values == null || values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(column).append(" in (");
        boolean first = true;
        for (Object value : values) {
            sql.append(first ? "?" : ",?");
            params.add(value);
            first = false;
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
