/*
 * Checks how the local tx log table T_DTX_LOCAL_TX_LOG is created and upgraded on a route, and how
 * its version is kept in t_cbs_dtx_biztable_meta. registerOn reaches the table by registering
 * inside a DTX that is marked for rollback. The upgrade tests instead build the table in an older
 * shape and call TableInitConfig.initLocalTable directly. shape lists the columns, the primary key
 * columns and the unique indexes from information_schema. metaVersion reads the stored version,
 * and saveMeta writes a meta row at a chosen version. restoreAutoInit clears the auto-init
 * property after each test.
 */
package kd.bos.kdtx.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;

public class TableInitConfigTest {

    private static final String TX_LOG = "T_DTX_LOCAL_TX_LOG";

    @After
    public void restoreAutoInit() {
        System.clearProperty(DtxConfig.BIZ_TABLE_AUTO_INIT);
    }

    private static void registerOn(String routeKey) {
        try (DTXHandle dtx = DTX.requiresNew("ti_scene", DBRoute.of(routeKey))) {
            dtx.register("ti", "ti", "ti_service");
            // The transaction is rolled back, so only the table and the meta row left by the
            // register are checked.
            dtx.markRollback();
        }
    }

    private static Integer metaVersion(String routeKey, String table) {
        // Gives null, not 0, when no meta row exists. This matters because a failed first step is
        // expected to leave a row at 0.
        return DB.query(DBRoute.base, "select fversion from t_cbs_dtx_biztable_meta where fdbroute_key = ? and ftable_name = ?",
            new Object[] {routeKey, table}, rs -> rs.next() ? rs.getInt(1) : null);
    }

    private static void saveMeta(String routeKey, int version) {
        DB.execute(DBRoute.base, "insert into t_cbs_dtx_biztable_meta(fid, fdbroute_key, ftable_name, fversion, fcreate_time, fupdate_time)"
            + " values(?,?,?,?,now(),now())", ID.genLongId(), routeKey, TX_LOG, version);
    }

    /** Column names of the table, "PK:" its primary key columns, "IDX:" its unique indexes. */
    private static List<String> shape(String routeKey) {
        // The three SELECTs return one column each, told apart by the PK: and IDX: prefixes. The
        // table name is bound once per SELECT, three times in all.
        return DB.query(DBRoute.of(routeKey), "select column_name from information_schema.columns where table_name = ?"
            + " union all select concat('PK:', k.column_name) from information_schema.table_constraints tc"
            + " join information_schema.key_column_usage k on k.constraint_name = tc.constraint_name"
            + " where tc.table_name = ? and tc.constraint_type = 'PRIMARY KEY'"
            + " union all select concat('IDX:', i.index_name) from information_schema.indexes i"
            + " where i.table_name = ? and i.index_type_name = 'UNIQUE INDEX'",
            new Object[] {TX_LOG, TX_LOG, TX_LOG}, rs -> {
                List<String> names = new ArrayList<>();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                return names;
            });
    }

    @Test
    public void firstRegisterOnANewRouteCreatesTheTableOnce() {
        registerOn("ti_new");
        List<String> shape = shape("ti_new");
        assertTrue(shape.toString(), shape.contains("PK:FID") && shape.contains("IDX:IDX_DTX_LOCAL_TX_LOG"));
        // 3 is the version every path in these tests is expected to end at.
        assertEquals(Integer.valueOf(3), metaVersion("ti_new", TX_LOG));

        // A script run would find the table without a meta row and write one again.
        DB.execute(DBRoute.base, "delete from t_cbs_dtx_biztable_meta where fdbroute_key = ?", "ti_new");
        registerOn("ti_new");
        // Still null, so the second register ran no script on this route.
        assertNull(metaVersion("ti_new", TX_LOG));
    }

    @Test
    public void upgradesAnOlderTable() {
        // The %s lets each case add columns to this older shape. The FPARAS_BYTES variant goes
        // with a meta row at version 1.
        String oldTable = "CREATE TABLE T_DTX_LOCAL_TX_LOG (FID BIGINT DEFAULT 0 NOT NULL, FXID VARCHAR(100) DEFAULT ' ' NOT NULL,"
            + " FSEQ INT DEFAULT 0 NOT NULL, FCLOUD_ID VARCHAR(100), FAPP_ID VARCHAR(100), FRESOURCE VARCHAR(100),"
            + " FPARA_TYPE VARCHAR(1000), FPARAS NCLOB, FCODE VARCHAR(100), FBIZID VARCHAR(100) NOT NULL, FCREATE_TIME TIMESTAMP%s)";
        // Without a meta row: every alter script runs.
        DB.execute(DBRoute.of("ti_nometa"), String.format(oldTable, ""));
        // SIMPLEEC is used here and EC elsewhere, and both are expected to produce the same final
        // shape.
        TableInitConfig.initLocalTable(DtxType.SIMPLEEC.getCode(), DBRoute.of("ti_nometa"));
        List<String> shape = shape("ti_nometa");
        assertTrue(shape.toString(), shape.contains("FPARAS_BYTES") && shape.contains("FSTATUS") && shape.contains("PK:FID"));
        assertEquals(Integer.valueOf(3), metaVersion("ti_nometa", TX_LOG));

        // Recorded at version 1: the scripts of versions 2 and 3 run.
        DB.execute(DBRoute.of("ti_v1"), String.format(oldTable, ", FPARAS_BYTES BLOB"));
        saveMeta("ti_v1", 1);
        TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of("ti_v1"));
        shape = shape("ti_v1");
        assertTrue(shape.toString(), shape.contains("FSTATUS") && shape.contains("PK:FID") && shape.contains("IDX:IDX_DTX_LOCAL_TX_LOG"));
        assertEquals(Integer.valueOf(3), metaVersion("ti_v1", TX_LOG));

        // A failing step leaves the meta row at the last step that ran, and runs again once fixed:
        // at version 1 two rows with one FID fail step 3; without a meta row an index on FBIZID
        // fails step 1.
        DB.execute(DBRoute.of("ti_fail_v1"), String.format(oldTable, ", FPARAS_BYTES BLOB"));
        saveMeta("ti_fail_v1", 1);
        // The two rows share FID 1 and differ only in FSEQ, so a primary key on FID cannot be
        // added until the FSEQ 2 row is deleted.
        String dup = "INSERT INTO T_DTX_LOCAL_TX_LOG (FID, FXID, FSEQ, FBIZID) VALUES (1, 'x', ?, 'b')";
        DB.execute(DBRoute.of("ti_fail_v1"), dup, 1);
        DB.execute(DBRoute.of("ti_fail_v1"), dup, 2);
        DB.execute(DBRoute.of("ti_fail_nometa"), String.format(oldTable, ""));
        DB.execute(DBRoute.of("ti_fail_nometa"), "CREATE INDEX IDX_BIZ ON T_DTX_LOCAL_TX_LOG (FBIZID)");
        // Each case holds a route, the version expected after the failure, and the statement that
        // removes the cause. ti_fail_v1 stays at 2 because step 2 ran before step 3 failed.
        // ti_fail_nometa is at 0 because step 1 failed at once.
        String[][] cases = {{"ti_fail_v1", "2", "DELETE FROM T_DTX_LOCAL_TX_LOG WHERE FSEQ = 2"},
            {"ti_fail_nometa", "0", "DROP INDEX IDX_BIZ"}};
        for (String[] c : cases) {
            try {
                TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of(c[0]));
                fail("a step must fail on " + c[0]);
            } catch (RuntimeException expected) {
                // The version is read inside the catch, before the fix, so it shows what the
                // failed run left behind.
                assertEquals(c[0], Integer.valueOf(c[1]), metaVersion(c[0], TX_LOG));
            }
            DB.execute(DBRoute.of(c[0]), c[2]);
            // Run again after the fix, the remaining steps complete from the stored version and
            // the version reaches 3.
            TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of(c[0]));
            shape = shape(c[0]);
            assertTrue(shape.toString(), shape.contains("FSTATUS") && shape.contains("PK:FID") && shape.contains("IDX:IDX_DTX_LOCAL_TX_LOG"));
            assertEquals(Integer.valueOf(3), metaVersion(c[0], TX_LOG));
        }
    }

    @Test
    public void autoInitOffCreatesNothing() {
        System.setProperty(DtxConfig.BIZ_TABLE_AUTO_INIT, "false");
        // The property is set just before the call, so it takes effect for that call.
        // restoreAutoInit clears it afterwards.
        TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of("ti_off"));
        assertFalse(DB.exitsTable(DBRoute.of("ti_off"), TX_LOG));
        assertNull(metaVersion("ti_off", TX_LOG));
    }
}
