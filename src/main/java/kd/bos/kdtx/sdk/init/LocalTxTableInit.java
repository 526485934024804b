/*
 * Supplies the setup SQL for the T_DTX_LOCAL_TX_LOG table at version 3. The CREATE TABLE already
 * contains every column. getAlterTableSql lists the upgrade steps for versions 1 to 3: adding
 * FPARAS_BYTES and altering FBIZID, then adding FSTATUS, then creating the primary key and the
 * unique (FXID, FSEQ) index. The add-column statements are guarded by a KSQL_USERCOLUMNS check, so
 * they change nothing on a freshly created table.
 */
package kd.bos.kdtx.sdk.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalTxTableInit extends AbstractInitTable {

    private static final String tableName = "T_DTX_LOCAL_TX_LOG";

    private static final int version = 3;

    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_DTX_LOCAL_TX_LOG')" +
            "CREATE TABLE T_DTX_LOCAL_TX_LOG (" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FXID VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FSEQ INT DEFAULT 0 NOT NULL," +
            "FCLOUD_ID VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FAPP_ID VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FRESOURCE VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FPARA_TYPE VARCHAR(1000) DEFAULT ' ' NOT NULL," +
            "FPARAS NCLOB," +
            "FCODE VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FBIZID NCLOB," +
            "FCREATE_TIME DATETIME," +
            "FPARAS_BYTES BLOB, " +
            "FSTATUS INT DEFAULT 0 NOT NULL);";
    /**
     * The format slots, in order, are: the column name for the existence check, the column name to
     * add, the type, and the default or null clause.
     */
    private static final String ALTER_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_DTX_LOCAL_TX_LOG' AND KSQL_COL_NAME = '%s') " +
            "ALTER TABLE T_DTX_LOCAL_TX_LOG ADD (%s %s %s);";

    private static final String CREATE_PK_ID = "EXEC P_ALTERPK 'PK_DTX_LOCAL_TX_LOG', 'T_DTX_LOCAL_TX_LOG', 'FID', '1'";
    /**
     * Uniqueness applies to the pair, so one FXID can have many rows as long as each FSEQ differs.
     */
    private static final String CREATE_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DTX_LOCAL_TX_LOG') " +
            "CREATE UNIQUE INDEX IDX_DTX_LOCAL_TX_LOG ON T_DTX_LOCAL_TX_LOG ( FXID ,FSEQ );";


    @Override
    public String getCreateTableSql() {
        return CREATE_TABLE_SQL;
    }

    @Override
    public Map<Integer, List<String>> getAlterTableSql() {

        // A LinkedHashMap keeps the keys in insertion order 1, 2, 3, which matches the version
        // sequence.
        Map<Integer, List<String>> map = new LinkedHashMap<>(4);

        List<String> version1Sql = new ArrayList<>();
        version1Sql.add(getAlterSql("fparas_bytes", "BLOB", "NULL"));
        version1Sql.add("EXEC p_AlterColumn 'T_DTX_LOCAL_TX_LOG', 'FBIZID', 'NCLOB', 'NULL', '1010', '';");
        map.put(1, version1Sql);

        List<String> version2Sql = new ArrayList<>();
        version2Sql.add(getAlterSql("FSTATUS", "INT", "DEFAULT 0 NOT NULL"));
        map.put(2, version2Sql);

        // This step is keyed by version, which is 3, so the primary key and index step is the last
        // entry in the map.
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
    /**
     * 生成列不存在时添加该列的SQL
     * @param columnName 列名
     * @param type 列类型
     * @param defaultDesc 默认值及空值约束
     */
    private static String getAlterSql(String columnName, String type, String defaultDesc){
        // The column name and the default clause are upper-cased but the type is not. For example,
        // getAlterSql("fparas_bytes", "BLOB", "NULL") checks for FPARAS_BYTES and then runs ALTER
        // TABLE T_DTX_LOCAL_TX_LOG ADD (FPARAS_BYTES BLOB NULL);
        return String.format(ALTER_TABLE_SQL, columnName.toUpperCase(), columnName.toUpperCase(), type, defaultDesc.toUpperCase());
    }

}
