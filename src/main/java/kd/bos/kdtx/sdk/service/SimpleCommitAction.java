/*
 * Commits a simple distributed transaction by invoking each branch in turn. When every branch
 * succeeds, it moves the global transaction row from PREPARING to COMMITTED. For each branch,
 * handle restores the parameters from the local transaction log if the cached copy was cleared,
 * records the business ids, and calls commit on KdtxBranchDispatchServiceImpl with a
 * ServiceFactory class name built from the branch's cloud and app ids. A non-empty onlyInvoke
 * limits the work to invoking branches and leaves the local and global statuses untouched.
 */
package kd.bos.kdtx.sdk.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.Attachment;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.service.SimpleAction;
import kd.bos.kdtx.sdk.service.impl.KdtxBranchDispatchServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class SimpleCommitAction implements SimpleAction {

    private static final Log log = LogFactory.getLog(SimpleCommitAction.class);
    /**
     * Held per action instance; SimpleActionFactory keeps one commit action, so this single
     * dispatcher serves every commit made through the factory.
     */
    private KdtxBranchDispatchServiceImpl branchService = new KdtxBranchDispatchServiceImpl();
    private static final String BIZTYPE = "kdtx-branch-bizId";

    @Override
    public Object handle(Map<String, Object> params, List<DtxParas> dtxParas) throws Exception {
        // Any non-empty onlyInvoke value counts as set. The route key selects the database that
        // holds the local transaction log rows.
        String onlyInvoke = (String) params.get("onlyInvoke");
        String xid = (String) params.get("xid");
        DBRoute dbRoute = (DBRoute) params.get("routeKey");

        // One attachment carrying the request's serializer is shared by every branch of this call.
        Attachment attachment = new Attachment();
        attachment.setSerializer((String) params.get("serializer"));

        // A null or empty branch list skips everything, including the status update, and the
        // method returns null.
        if (dtxParas != null && dtxParas.size() > 0) {
            boolean success = true;
            Iterator<DtxParas> it = dtxParas.iterator();
            while (it.hasNext()) {
                DtxParas dtx = it.next();
                // A failing branch is logged with result RESULT_FAIL and the loop moves on. The global
                // status then stays PREPARING.
                try {
                    dtx.setAttachment(attachment);
                    // Must run first, because a cleared cache leaves the branch without the cloud
                    // id, app id, resource and business ids used below.
                    limitCacheRecover(dtx, dbRoute, xid);
                    // For example, cloud id fi and app id ar give
                    // kd.fi.ar.servicehelper.ServiceFactory.
                    String factory = String.format("kd.%s.%s.servicehelper.ServiceFactory", dtx.getCloudId(), dtx.getAppId());
                    // Business ids are stored before the branch is invoked, so they are kept even
                    // when the commit call then fails.
                    saveBranchBizId(xid, dtx.getBizId());
                    BranchInvokerParam branchInvokerParam = BranchInvoker.assembleBranchTransferParam(dtx);
                    branchService.commit(factory, dtx.getResource(), branchInvokerParam);
                    if (StringUtils.isEmpty(onlyInvoke)) {
                        LocalTxDbHelper.updateLocalBranchStatus(dbRoute, xid, dtx.getSeq(), LocalTxLogStatus.PUBLISHED, LocalTxLogStatus.UNPUBLISHED);
                    }
                } catch (Exception e) {
                    success = false;
                    DBLogger.insertActionLog(xid, dtx.getSeq(), ActionType.TX_EXECUTE_DIRECT, DBLogger.RESULT_FAIL, ExceptionUtils.getExceptionStackTraceMessage(e), TriggerType.NORMAL.getCode());
                }
                // Each branch handled is removed from the caller's list, whether it succeeded or
                // failed.
                it.remove();
            }
            if (success) {
                //非仅调用时才更新事务状态
                if (StringUtils.isEmpty(onlyInvoke)) {
                    updateTxStatus(xid, GlobalTxStatus.COMMITTED);
                }
            }
        }
        return null;
    }

    private void updateTxStatus(String xid, GlobalTxStatus txStatus) {
        // The update runs under its own TX.requiresNew handle, closed by try-with-resources. It
        // matches only rows still in PREPARING, so a transaction already committed or rolled back
        // is left as it is.
        try (TXHandle tx = TX.requiresNew()) {
            String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fsecondstatus = ?, fupdate_time = NOW() WHERE fxid = ? AND fstatus = ?";
            Object[] params = new Object[]{txStatus.getCode(), LocalTxLogStatus.PUBLISHED.getCode(), xid, GlobalTxStatus.PREPARING.getCode()};
            DB.update(DBRoute.base, sql, params);
        }
    }

    private void saveBranchBizId(String xid, String bizId) {
        if (StringUtils.isEmpty(bizId)) return;
        String busSql = "INSERT INTO t_cbs_dtx_business(fid,fxid,fbranch_id,fbusiness_id,fbusiness_type,fcreate_time) VALUES(?,?,?,?,?,now())";
        List<Object[]> paramList = new ArrayList<Object[]>(1000);

        // Ids are split on commas and grouped into batches of at most 1000 distinct ids; for
        // example, 2500 ids give batches of 1000, 1000 and 500.
        List<String> contextBusinessIds = convert2List(bizId);
        List<String> distinctList = contextBusinessIds.stream().distinct().collect(Collectors.toList());
        List<List<String>> partition = Lists.partition(distinctList, 1000);

        try (TXHandle txHandle = TX.requiresNew()) {
            for (List<String> list : partition) {
                for (String businessId : list) {
                    Object[] busParams = new Object[]{ID.genLongId(), xid, "", businessId, BIZTYPE};
                    paramList.add(busParams);
                }
                // A failed batch is logged only at debug level, and the remaining batches still
                // run. The list is cleared afterwards so that each batch carries only its own
                // rows.
                try {
                    DB.executeBatch(DBRoute.base, busSql, paramList);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("xid={},BranchBizId={},saveBranchBizId fail:", xid, bizId, e);
                    }
                }
                paramList.clear();
            }
        }
    }

    private List<String> convert2List(String bizIds) {
        // Duplicates collapse in the set, so "a,b,a" yields a and b in no fixed order; null or
        // empty input yields an empty list.
        if (StringUtils.isNotEmpty(bizIds)) {
            Set<String> set = new HashSet<>(16);
            String[] ids = bizIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                set.add(ids[i]);
            }
            return new ArrayList<>(set);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 缓存已被清理时，从本地事务日志恢复参数等数据
     *
     * @param dtxParas
     * @param dbRoute
     * @param xid
     */
    private void limitCacheRecover(DtxParas dtxParas, DBRoute dbRoute, String xid) {
        if (dtxParas.isCacheCleared()) {
            TreeSet<LocalTxLog> localTxLogs = LocalTxDbHelper.getLocalTxLogList(dbRoute, xid, dtxParas.getSeq());
            // Zero or several log rows for this xid and seq throw KdtxException, which the catch
            // in handle records as a failed branch.
            if (localTxLogs.size() != 1) {
                throw new KdtxException("limitCacheRecover get localTxLog size!=1 by xid=" + xid + " and seq=" + dtxParas.getSeq());
            }
            dtxParas.setXid(localTxLogs.first().getXid());
            dtxParas.setCloudId(localTxLogs.first().getCloudId());
            dtxParas.setAppId(localTxLogs.first().getAppId());
            dtxParas.setResource(localTxLogs.first().getResource());
            dtxParas.setParamType(localTxLogs.first().getParaType());
            dtxParas.setParam(localTxLogs.first().getParas());
            dtxParas.setBizId(localTxLogs.first().getBizId());
            dtxParas.setParasBytes(localTxLogs.first().getParaBytes());
        }
    }
}
