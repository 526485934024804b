package kd.bos.service.lookup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.invoke.factory.TxCommitInvoker;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the transaction service app, the server that answers DtxTxDispatchService. It
 * queries the coordinator tables of the base database, and a manual retry runs the project's own
 * commit (TxCommitInvoker) again for the named transactions, which confirms only the branches that
 * have not committed yet. The seq of a retry entry is not read: every unfinished branch is retried.
 */
public class TxServiceApp implements DtxTxDispatchService {

    private static final Log log = LogFactory.getLog(TxServiceApp.class);

    public TxServiceApp() {
    }

    @Override
    public List<TxLogInfo> listTxLog(ListTxLogParam param) {
        String sql = "SELECT fid, fxid, fseq, fbranch_id, faction_type, fresult, fremark, ftrigger_type, fcreate_time "
                + "FROM t_cbs_dtx_action_log WHERE fxid = ? ORDER BY fid";
        return DB.query(DBRoute.base, sql, new Object[]{param.getXid()}, rs -> {
            List<TxLogInfo> logs = new ArrayList<>();
            while (rs.next()) {
                TxLogInfo info = new TxLogInfo();
                info.setId(rs.getLong(1));
                info.setXid(rs.getString(2));
                info.setSeq(rs.getLong(3));
                info.setBranchId(rs.getString(4));
                info.setActionType(actionCode(rs.getString(5)));
                info.setResult(rs.getInt(6));
                info.setRemark(rs.getString(7));
                info.setTriggerType(rs.getInt(8));
                info.setCreateTime(rs.getTimestamp(9));
                logs.add(info);
            }
            return logs;
        });
    }

    /**
     * Each entry is retried synchronously unless its "sync" is "false", then on a background
     * thread. Success when every synchronous retry committed all its branches.
     */
    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> txParams) {
        boolean success = true;
        StringBuilder message = new StringBuilder();
        for (Map<String, String> txParam : txParams) {
            final String xid = txParam.get("xid");
            if (!"false".equals(txParam.get("sync"))) {
                try {
                    if (!TxCommitInvoker.commit(xid, TriggerType.MANUAL.getCode())) {
                        success = false;
                        message.append(xid).append(": commit failed again\n");
                    }
                } catch (RuntimeException e) {
                    success = false;
                    message.append(xid).append(": ").append(e.getMessage()).append('\n');
                }
            } else {
                Thread thread = new Thread(() -> {
                    try {
                        TxCommitInvoker.commit(xid, TriggerType.MANUAL.getCode());
                    } catch (RuntimeException e) {
                        log.error("manual retry of " + xid + " failed", e);
                    }
                }, "kdtx-manual-retry");
                thread.setDaemon(true);
                thread.start();
                message.append(xid).append(": retry started\n");
            }
        }
        CompensateResponse response = new CompensateResponse();
        response.setSuccess(success);
        response.setMessage(message.toString());
        return response;
    }

    @Override
    public Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        List<String> xids = DB.query(DBRoute.base, "SELECT DISTINCT fxid FROM t_cbs_dtx_business WHERE fbusiness_id = ?",
                new Object[]{businessId}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        // The error message is the remark of the branch's latest failed action.
        String sql = "SELECT b.fxid, b.fbranch_id, b.fseq, b.fapp_id, b.fresource, b.fstatus, (SELECT l.fremark FROM "
                + "t_cbs_dtx_action_log l WHERE l.fxid = b.fxid AND l.fbranch_id = b.fbranch_id AND l.fresult = -1 "
                + "ORDER BY l.fid DESC LIMIT 1) FROM t_cbs_dtx_branch b WHERE b.fxid = ? ORDER BY b.fseq, b.fid";
        Map<String, List<BranchExecuteInfo>> result = new LinkedHashMap<>();
        for (String xid : xids) {
            result.put(xid, DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> {
                List<BranchExecuteInfo> branches = new ArrayList<>();
                while (rs.next()) {
                    BranchExecuteInfo info = new BranchExecuteInfo();
                    info.setXid(rs.getString(1));
                    info.setBranchId(rs.getString(2));
                    info.setSeq(rs.getLong(3));
                    info.setAppId(rs.getString(4));
                    info.setResource(rs.getString(5));
                    info.setBranchStatus(rs.getInt(6));
                    info.setErrorMessage(rs.getString(7));
                    branches.add(info);
                }
                return branches;
            }));
        }
        return result;
    }

    /**
     * The given ids that belong to a transaction not yet committed or rolled back, one entry per
     * business type with its ids once each; only rows of the type when it is not empty.
     */
    @Override
    public List<TxBusinessInfo> queryTxBusinessInfo(String businessType, List<String> businessIds) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT b.fbusiness_type, b.fbusiness_id FROM t_cbs_dtx_business b JOIN "
                + "t_cbs_dtx_transaction t ON t.fxid = b.fxid WHERE t.fstatus NOT IN (?, ?) AND b.fbusiness_id IN (");
        params.add(GlobalTxStatus.COMMITTED.getCode());
        params.add(GlobalTxStatus.ROLLBACKED.getCode());
        for (int i = 0; i < businessIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(businessIds.get(i));
        }
        sql.append(')');
        if (businessType != null && !businessType.isEmpty()) {
            sql.append(" AND b.fbusiness_type = ?");
            params.add(businessType);
        }
        sql.append(" ORDER BY b.fid");
        Map<String, Set<String>> idsByType = DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            Map<String, Set<String>> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>()).add(rs.getString(2));
            }
            return map;
        });
        List<TxBusinessInfo> infos = new ArrayList<>();
        idsByType.forEach((type, ids) -> {
            TxBusinessInfo info = new TxBusinessInfo();
            info.setFbusinessType(type);
            info.setBusinessIds(new ArrayList<>(ids));
            infos.add(info);
        });
        return infos;
    }

    private static int actionCode(String name) {
        for (ActionType actionType : ActionType.values()) {
            if (actionType.getName().equals(name)) {
                return actionType.getCode();
            }
        }
        return 0;
    }
}
