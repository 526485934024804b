/*
 * Creates and upgrades the local business tables that distributed transactions need on each
 * database route. It keeps one meta row per route and table in a table on the base route. One
 * instance is kept for TCC, and one is shared by all other transaction types; each holds the table
 * definitions for its kind. initLocalTable checks a static map keyed by tenant, account, route and
 * type, and calls initTables when the key is missing. initTables either upgrades from the recorded
 * versions or, when no meta rows exist, checks the route's tables directly. The helpers read the
 * routeKey field that initTables sets, so they must run inside that call.
 */
package kd.bos.kdtx.sdk.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * db分库表tcc业务表初始化操作管理
 *
 */

public class TableInitConfig {
    private static final Log logger = LogFactory.getLog(TableInitConfig.class);

    /**
     * Static, so both instances share it; keys carry the txType and the request's tenant and
     * account, so their entries do not collide. Only true is ever stored and nothing here removes
     * entries, so a key marked once is skipped for the life of the process.
     */
    private static Map<String, Boolean> initMap = new ConcurrentHashMap<>(4);

    /**
     * Table definitions this instance manages; the constructor fills it with exactly one entry.
     */
    private List<AbstractInitTable> initTableList = new ArrayList<>(2);

    /**
     * Route of the current initTables call, set on entry. The meta, index and alter helpers use it
     * both to run DDL on that route and as the fdbroute_key value.
     */
    private String routeKey;

    private int txType;

    /**
     * A TCC code selects the TCC table set; any other code selects the local transaction set.
     */
    private TableInitConfig(int txType) {
        if (txType == DtxType.TCC.getCode()) {
            initTableList.add(new LocalTccTableInit());
        } else {
            initTableList.add(new LocalTxTableInit());
        }
        this.txType = txType;
    }

    /**
     * ecInstance serves every non-TCC type and keeps the txType of its first caller, which getKey
     * then uses for all of them; e.g. a first call with 1 gives keys ending in _1 even for a later
     * call with 3.
     */
    private static TableInitConfig tccInstance = null;
    private static TableInitConfig ecInstance = null;

    /**
     * Synchronized so that lazy creation builds each instance only once.
     */
    public static synchronized TableInitConfig getInstance(int txType) {
        if (txType == DtxType.TCC.getCode()) {
            return tccInstance != null ? tccInstance : (tccInstance = new TableInitConfig(txType));
        } else {
            return ecInstance != null ? ecInstance : (ecInstance = new TableInitConfig(txType));
        }
    }

    /**
     * When auto-init is off the route is reported as ready, which makes initLocalTable do nothing;
     * otherwise a key never marked reads as false.
     */
    public boolean isInit(String routeKey) {
        if(!DtxConfig.getBizTableAutoInit()) {
            return true;
        }
        return initMap.getOrDefault(getKey(routeKey), false);
    }

    /**
     * A null route is ignored. The isInit check runs outside initTables' lock, so two callers may
     * both reach initTables, which is synchronized and runs them one after the other.
     */
    public static void initLocalTable(int txType, DBRoute dbRoute) {
        if (dbRoute != null && !TableInitConfig.getInstance(txType).isInit(dbRoute.getRouteKey())) {
            TableInitConfig.getInstance(txType).initTables(dbRoute.getRouteKey());
        }
    }

    /**
     * Reads tenant and account from the current RequestContext, so a request context must be
     * bound. Example: tenant t1, account a1, route r1 and txType 2 give t1_a1_r1_2.
     */
    private String getKey(String routeKey) {
        StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
        sb.append("_");
        sb.append(RequestContext.get().getAccountId());
        sb.append("_");
        sb.append(routeKey);
        sb.append("_");
        sb.append(txType);
        return sb.toString();
    }

    /**
     * Synchronized per instance because routeKey is a field shared with the helpers. Any meta row
     * for this route sends the whole call to handleTableMeta; only when there are none does it
     * check the route's tables directly.
     */
    public synchronized void initTables(String routeKey) {
        try(TXHandle tx = TX.requiresNew()) {
            this.routeKey = routeKey;
            Map<String, Integer> tableMap = query(routeKey);
            if (tableMap != null && tableMap.size() > 0) {
                this.handleTableMeta(tableMap);
                return;
            }
            initTableList.forEach(table -> {
                boolean exists = DB.exitsTable(DBRoute.of(routeKey), table.getTableName());
                // A table that exists without a meta row gets a meta row at version 0 first, and
                // then every alter script is run.
                if (exists) {
                    //老版本有表
                    executeAlterSql(table);
                } else {
                    // A new table is built from its create SQL and indexes and recorded at its
                    // current version, so no alter sets run for it.
                    DB.execute(DBRoute.of(routeKey), table.getCreateTableSql());
                    createIndex(table);
                    saveBizTableMeta(table, table.getVersion());
                }
            });
            // Not reached on the meta path; handleTableMeta marks the key itself.
            initMap.put(getKey(routeKey), true);
        }
    }

    /**
     * Writes to the base route with a generated id and database timestamps; the route value comes
     * from the routeKey field, not from a parameter.
     */
    private void saveBizTableMeta(AbstractInitTable tableClass, int version) {
        String sql = "insert into t_cbs_dtx_biztable_meta(fid, fdbroute_key,ftable_name,fversion,fcreate_time,fupdate_time) values(?,?,?,?,now(),now())";
        try(TXHandle txHandle = TX.requiresNew()) {
            DB.execute(DBRoute.base, sql,
                new Object[] {
                    ID.genLongId(),
                    routeKey,
                    tableClass.getTableName(),
                    version});
        }
    }

    /**
     * Updates every meta row that matches both the route and the table name; with no matching row
     * nothing changes.
     */
    private void updateVersionBizTableMeta(AbstractInitTable tableClass, int version) {
        String sql = "update t_cbs_dtx_biztable_meta set fversion = ?, fupdate_time = now() where fdbroute_key = ? and ftable_name=?";
        try(TXHandle txHandle = TX.requiresNew()) {
            DB.execute(DBRoute.base, sql, new Object[] {
                version,
                routeKey,
                tableClass.getTableName()});
        }
    }

    /**
     * Limits the lookup to this instance's table names with an IN list. Rows come back as a map of
     * table name to version; an empty map means nothing was recorded for the route.
     */
    private Map<String, Integer> query(String routeKey) {
        final Map<String, Integer> tableMap = new HashMap<>(4);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftable_name, fversion from t_cbs_dtx_biztable_meta where fdbroute_key = ? and ",
            new Object[] {routeKey});
        List<Object> names = new ArrayList<>(2);
        for(AbstractInitTable tableClass : initTableList) {
            names.add(tableClass.getTableName());
        }
        sqlBuilder.appendIn("ftable_name", names);
        return DB.query(DBRoute.base, sqlBuilder, rs -> {
            while(rs.next()) {
                tableMap.put(rs.getString(1), rs.getInt(2));
            }
            return tableMap;
        });
    }

    /**
     * A table with no meta row is created, indexed and recorded as on the fresh path, and skips
     * the alter loop. A table whose definition returns no alter map keeps its recorded version.
     * Example: recorded version 1 with alter keys 1, 2 and 3 runs sets 2 and 3 and leaves the row
     * at the key of whichever set ran last.
     */
    private void handleTableMeta(Map<String, Integer> tableMap) {
        for(AbstractInitTable tableClass : initTableList) {
            if(!tableMap.containsKey(tableClass.getTableName())) {
                DB.execute(DBRoute.of(routeKey), tableClass.getCreateTableSql());
                createIndex(tableClass);
                saveBizTableMeta(tableClass, tableClass.getVersion());
                continue;
            }

            //需要表变更的逻辑
            Map<Integer, List<String>> alterMap = tableClass.getAlterTableSql();
            if(alterMap == null) {
                continue;
            }
            alterMap.forEach((tableVersion, sqlList) -> {
                // The recorded version is read once per entry and does not change here, so every
                // script set above it runs. Each set writes its own entry key, so a failed set runs
                // again next time.
                if(tableVersion > tableMap.get(tableClass.getTableName())) { //当前表版本号大于记录版本号
                    sqlList.forEach(sql -> {
                        DB.execute(DBRoute.of(routeKey), sql);
                    });
                    this.updateVersionBizTableMeta(tableClass, tableVersion);
                }
            });
        }
        initMap.put(getKey(routeKey), true);
    }

    /**
     * Runs every alter script set whatever its key, since no version was recorded before; the
     * order follows the map returned by the table class. The meta row starts at version 0 and each
     * set writes its own key, so a failed set runs again next time.
     */
    private void executeAlterSql(AbstractInitTable tableClass) {
        // Recorded at 0 before any script runs, so the table has a meta row even if a set fails,
        // and later calls take the version path.
        this.saveBizTableMeta(tableClass, 0);

        Map<Integer, List<String>> alterMap = tableClass.getAlterTableSql();
        if(alterMap != null) {
            alterMap.forEach((tableVersion, sqlList) -> {
                sqlList.forEach(sql -> {
                    DB.execute(DBRoute.of(routeKey), sql);
                });
                updateVersionBizTableMeta(tableClass, tableVersion);
            });
        }
    }

    /**
     * A null list means the table needs no indexes. The statements run on the business route, so
     * this must follow the create SQL.
     */
    private void createIndex(AbstractInitTable tableClass) {
        List<String> createIndexSql = tableClass.getCreateIndexSql();
        if(createIndexSql != null) {
            for(String sql : createIndexSql) {
                DB.execute(DBRoute.of(routeKey), sql);
            }
        }
    }
}
