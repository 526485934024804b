package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the platform's result set callback: turns the rows of a DB.query into a value.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
