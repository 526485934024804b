/*
 * Queries and retries the distributed transactions linked to a business id. Transaction ids (xids)
 * are read directly from tables on the sys database route. Each xid is then passed to a
 * DtxTxDispatchService, looked up for the kdtx application, to list logs or request manual
 * retries. Branch execute infos come straight from that service and can be filtered down to
 * unfinished branches.
 */
package kd.bos.kdtx.sdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * <p>provide some basic functions for business query.</p>
 *
 */
@SdkPublic
public class KdtxBusinessHelper {

    /**
     *
     * query tx log by sceneCode and businessId.
     *
     * @param sceneCode
     * @param businessId
     * @return
     */
    public static List<TxLogInfo> queryTxLogInfo(String sceneCode, String businessId) {
        List<String> xidList = queryXidBySceneCodeAndBusinessId(sceneCode, businessId);

        // When no transaction matches, no remote lookup is made and an immutable empty list is
        // returned.
        if (xidList.isEmpty()) {
            return Collections.emptyList();
        }

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());

        // Logs of all xids are appended into one list, grouped in the order the xids were
        // returned.
        List<TxLogInfo> logInfoList = new ArrayList<>(8);
        for (String xid : xidList) {
            ListTxLogParam listTxLogParam = new ListTxLogParam();
            listTxLogParam.setXid(xid);

            List<TxLogInfo> logInfos = dtxTxDispatchService.listTxLog(listTxLogParam);
            logInfoList.addAll(logInfos);
        }

        return logInfoList;
    }

    /**
     *
     * query tx log by businessId
     *
     * @param businessId
     * @return key xid, value log info
     */
    public static Map<String, List<TxLogInfo>> queryTxLogInfo(String businessId) {
        Map<String, List<TxLogInfo>> xidLogs = new HashMap<>(8);
        // Unlike the scene overload, this matches the business id under any business type. An
        // empty xid list still looks up the service and simply yields an empty map.
        List<String> xidList = queryXidByBusinessId(businessId);

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        for (String xid : xidList) {
            ListTxLogParam listTxLogParam = new ListTxLogParam();
            listTxLogParam.setXid(xid);

            List<TxLogInfo> logInfos = dtxTxDispatchService.listTxLog(listTxLogParam);
            // The map is keyed by xid, so an xid listed twice ends up with a single entry.
            xidLogs.put(xid, logInfos);
        }
        return xidLogs;

    }

    /**
     *
     * manually retry by sceneCode and businessId;default is sync.
     *
     * @param sceneCode business scene code
     * @param businessId business id
     * @return
     */
    public static CompensateResponse manuallyRetry(String sceneCode, String businessId) {
        return manuallyRetry(sceneCode, businessId, true);
    }

    /**
     *
     * manually retry by sceneCode and businessId; and user can assign sync or async to retry the tx.
     *
     * @param sceneCode business scene code
     * @param businessId business id
     * @param sync sync or not
     * @return
     */
    public static CompensateResponse manuallyRetry(String sceneCode, String businessId, boolean sync) {
        List<String> xidlist = queryXidBySceneCodeAndBusinessId(sceneCode, businessId);

        // Returns null, not an empty response, when the scene code and business id match no
        // transaction.
        if (xidlist.isEmpty()) {
            return null;
        }

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());

        List<Map<String, String>> infos = new ArrayList<>(xidlist.size());
        for (String xid : xidlist) {
            Map<String, String> data = new HashMap<>();
            data.put("xid", xid);
            // Each xid is sent as one map with seq always set to the string -1 and the sync flag
            // as text. For example, two xids with sync true give two maps, each holding sync
            // "true".
            data.put("seq", "-1");
            data.put("sync", String.valueOf(sync));
            infos.add(data);
        }

        return dtxTxDispatchService.manuallyRetry(infos);
    }

    public static Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        // Delegates entirely to the dispatch service and returns its map unchanged.
        return dtxTxDispatchService.queryRelativeTxBranchExecuteInfos(businessId);
    }

    /**
     *
     * query branch execute infos of relative txs by businessId, keeping only branches
     * that are not committed, rollbacked or discarded.
     *
     * @param businessId business id
     * @return key xid, value uncompleted branch execute infos
     */
    public static Map<String, List<BranchExecuteInfo>> queryUncompletedRelativeTxBranchExecuteInfos(String businessId) {

        Map<String, List<BranchExecuteInfo>> uncompletedRelativeTxBranchExecuteInfos = new HashMap<>(8);
        Map<String, List<BranchExecuteInfo>> relativeTxBranchExecuteInfos = queryRelativeTxBranchExecuteInfos(businessId);

        relativeTxBranchExecuteInfos.forEach((xid, branchExecuteInfos) -> {
            // A branch counts as unfinished when its status code is none of committed, rolled back
            // or discarded. For example, an xid whose branches are committed and discarded gets no
            // entry, while an xid with one committed branch and one branch of another status keeps
            // only the second.
            List<BranchExecuteInfo> uncompletedBranchExecuteInfos = branchExecuteInfos.stream().filter(branchExecuteInfo ->
                branchExecuteInfo.getBranchStatus() != BranchStatus.COMMITTED.getCode()
                    && branchExecuteInfo.getBranchStatus() != BranchStatus.ROLLBACKED.getCode()
                    && branchExecuteInfo.getBranchStatus() != BranchStatus.DISCARD.getCode()
            ).collect(Collectors.toList());

            // Transactions with no unfinished branch are left out, so an empty map means nothing
            // remains to finish.
            if (uncompletedBranchExecuteInfos.size() > 0) {
                uncompletedRelativeTxBranchExecuteInfos.put(xid, uncompletedBranchExecuteInfos);
            }
        });
        return uncompletedRelativeTxBranchExecuteInfos;
    }

    private static List<String> queryXidBySceneCodeAndBusinessId(String sceneCode, String businessId) {
        // Null or empty ids are rejected before any query runs.
        if (StringUtils.isEmpty(businessId) || StringUtils.isEmpty(sceneCode)) {
            throw new IllegalArgumentException("Scene code or business id is empty");
        }
        // Joins each transaction to its scene to match the scene code. It keeps only transactions
        // that have a business record of type kdtx-branch-bizId with this business id.
        String sql = "select fxid as xid from t_cbs_dtx_transaction tcdt join t_cbs_dtx_tx_scenes "
            + "tcdts on tcdt.fscenes_tx_id = tcdts.fid where fcode = ? and fxid in (select fxid from "
            + "t_cbs_dtx_business where fbusiness_type = 'kdtx-branch-bizId' and fbusiness_id = ?)";
        // Runs against the sys route and collects rows in result-set order.
        return DB.query(DBRoute.of("sys"), sql, new Object[]{sceneCode, businessId}, rs -> {
            List<String> xidList = new ArrayList<>(10);
            while (rs.next()) {
                xidList.add(rs.getString("xid"));
            }
            return xidList;
        });
    }

    private static List<String> queryXidByBusinessId(String businessId) {
        if (StringUtils.isEmpty(businessId)) {
            throw new IllegalArgumentException("Scene code or business id is empty");
        }
        // Matches on business id alone, across all business types and scenes. With no DISTINCT, an
        // xid with several rows for the id is returned more than once.
        String sql = "select fxid from t_cbs_dtx_business where fbusiness_id = ?";

        return DB.query(DBRoute.of("sys"), sql, new Object[] {businessId}, rs -> {
            List<String> xidList = new ArrayList<>(10);
            while (rs.next()) {
                xidList.add(rs.getString("fxid"));
            }
            return xidList;
        });
    }

    private static DtxTxDispatchService serviceLookup(String appId) {
        // Resolves which app actually serves the given app id before looking up the dispatch
        // service there.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
    }

}
