package kd.bos.kdtx.common.localtx;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Writes T_DTX_LOCAL_TCC on the business route (see LocalTccTableInit): one row per TCC global
 * transaction, written in the business transaction, so the row exists exactly when that business
 * transaction committed.
 */
public class TccLocalTxDbHelper {

    private static final Log log = LogFactory.getLog(TccLocalTxDbHelper.class);

    /**
     * Without a route the one the current transaction wrote to is used; with neither nothing is
     * written.
     */
    public static void insertTCCTable(String xid, DBRoute dbRoute) {
        DBRoute route = dbRoute;
        // An explicit route wins. The fallback is the route the current transaction wrote to, so
        // the row commits or rolls back with that business data.
        if (route == null && TX.getWrittenRouteKey() != null) {
            route = DBRoute.of(TX.getWrittenRouteKey());
        }
        if (route == null) {
            // A missing route is only warned about. The caller's transaction goes on without the
            // row.
            log.warn("KdtxMonitorLog no business route for T_DTX_LOCAL_TCC, xid=" + xid, null);
            return;
        }
        String sql = "INSERT INTO T_DTX_LOCAL_TCC(FID, FXID, FCREATE_TIME) VALUES(?,?,now())";
        DB.execute(route, sql, new Object[]{ID.genLongId(), xid});
    }
}
