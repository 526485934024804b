/*
 * Describes how one table is set up: its name, current version, creation SQL, index SQL, and
 * upgrade statements grouped by version number.
 */
package kd.bos.kdtx.sdk.init;

import java.util.List;
import java.util.Map;

public abstract class AbstractInitTable {

    public abstract String getCreateTableSql();

    public abstract Map<Integer, List<String>> getAlterTableSql();

    public abstract List<String> getCreateIndexSql();
    /**
     * 获取table名
     */
    public abstract String getTableName();
    /**
     * 获取版本
     */
    public abstract int getVersion();


}
