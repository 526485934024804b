/*
 * Supplies the setup SQL for the T_DTX_LOCAL_TCC table at version 1: a guarded CREATE TABLE, plus
 * primary key and unique index statements returned as the version 1 upgrade step.
 */
package kd.bos.kdtx.sdk.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalTccTableInit extends AbstractInitTable{

    private static final int version = 1;

    private static final String tableName = "T_DTX_LOCAL_TCC";

    /**
     * The KSQL_USERTABLES check turns the statement into a no-op when the table already exists, so
     * it can be run repeatedly.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_DTX_LOCAL_TCC')" +
            "CREATE TABLE T_DTX_LOCAL_TCC (" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FXID VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FCREATE_TIME DATETIME);";
    private static final String CREATE_PK_ID = "EXEC P_ALTERPK 'PK_DTX_LOCAL_TCC', 'T_DTX_LOCAL_TCC', 'FID', '1'";
    /**
     * The unique index on FXID allows at most one row per FXID. The KSQL_INDEXES guard skips
     * creation if the index already exists.
     */
    private static final String CREATE_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DTX_LOCAL_TCC') " +
            "CREATE UNIQUE INDEX IDX_DTX_LOCAL_TCC ON T_DTX_LOCAL_TCC ( FXID );";


    @Override
    public String getCreateTableSql() {
        return CREATE_TABLE_SQL;
    }

    @Override
    public Map<Integer, List<String>> getAlterTableSql() {

        // A LinkedHashMap keeps version keys in the order they are added. Here there is only the
        // single entry for version 1.
        Map<Integer, List<String>> map = new LinkedHashMap<>(4);

        map.put(version, getCreateIndexSql());

        return map;
    }

    @Override
    public List<String> getCreateIndexSql() {
        List<String> indexSql = new ArrayList<>();
        indexSql.add(CREATE_PK_ID);
        indexSql.add(CREATE_INDEX);
        return indexSql;
    }


    @Override
    public String getTableName() {
        return tableName;
    }
    @Override
    public int getVersion() {
        return version;
    }
}
