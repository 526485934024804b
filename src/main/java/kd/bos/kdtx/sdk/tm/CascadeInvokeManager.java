/*
 * Registers and commits one cascade (child) branch of a distributed transaction from inside a
 * running parent branch, keeping branch state in the t_cbs_dtx_branch table. invokeCascade takes
 * the xid and parent branch id from KdtxRequestContext and loads every branch of the xid. It
 * validates the call and registers the branch through TransactionManagerHolder. It then moves the
 * branch to COMMITTING, runs the branch-commit invoker, and ends in COMMITTED or COMMIT_FAILED.
 * The status UPDATEs only match rows that are in an expected prior status, and an action log row
 * records each commit attempt.
 */
package kd.bos.kdtx.sdk.tm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.log.MultiDBWriteHandler;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.entity.BranchParam;
import kd.bos.kdtx.sdk.exception.CommitDtxException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.util.StringUtils;

/**
 * @description: 级联调用管理类
 */
public class CascadeInvokeManager
{
  /**
   * Statuses from which a branch may move to COMMITTING; a branch already COMMITTING also matches,
   * so a repeated attempt is not blocked by the status guard.
   */
  private static final BranchStatus[] PCC_STATUS =
      {BranchStatus.PREPARING, BranchStatus.COMMIT_FAILED, BranchStatus.COMMITTING};
  private static final BranchStatus[] UPDATE_DISCARD_STATUS =
      {BranchStatus.PREPARING, BranchStatus.COMMITTED, BranchStatus.COMMIT_FAILED, BranchStatus.COMMITTING,
          BranchStatus.ROLLBACK_FAILED, BranchStatus.ROLLBACKED, BranchStatus.ROLLBACKING};
  /**
   * Guard for the final step: only a row still COMMITTING may become COMMITTED or COMMIT_FAILED.
   */
  private static final BranchStatus[] COMMITTING_STATUS = {BranchStatus.COMMITTING};
  private static final BranchStatus[] COMMIT_FAILED_STATUS = {BranchStatus.COMMIT_FAILED};

  /**
   * Returns the commit invoker's DtxResponse, which may be null. Validation and registration
   * errors surface as RegisterDtxException, and commit errors as CommitDtxException.
   */
  public static final Object invokeCascade(BranchParam param, Long cascadeSeq) throws Exception
  {
    String xid = KdtxRequestContext.get().getXid();
    String parentBranchId = KdtxRequestContext.get().getBranchId();
    // Loads every branch of the transaction, of any parent or status, ordered by fseq; the list
    // feeds both the checks and the search for an earlier attempt.
    List<TxBranchInfo> branchInfos = getBranchInfo(xid, null, null, null);
    check(param, cascadeSeq, branchInfos);
    DtxParas dtxParas = buildParam(param, xid, parentBranchId, cascadeSeq);
    // The raw parameter object is serialized to bytes in addition to the string form set by
    // buildParam.
    dtxParas.setParasBytes(JsonUtils.serialization(param.getParam()));
    // A branch with the same parent and non-zero cascade sequence means this call repeats an
    // earlier one.
    TxBranchInfo branchInfo = getCurrentBranch(branchInfos, parentBranchId, cascadeSeq);
    int triggerType = TriggerType.NORMAL.getCode();
    String currentBranchId;
    long logId = 0;
    int result = DBLogger.RESULT_SUCCESS;
    String remark = "";
    DtxResponse response;
    try
    {
      // On a retry the children of the earlier branch are marked DISCARD, and the action log gets
      // trigger type 3 instead of NORMAL.
      if (branchInfo != null)
      {
        updateCascadeBranch(String.valueOf(branchInfo.getBranchId()), param, xid);
        triggerType = 3;
      }
      // Computed from the table at this moment: one past the highest fseq of the xid, or 0 when it
      // has none.
      dtxParas.setSeq(getSeq(xid));
      TransactionManagerHolder.get().registerCascadeBranch(dtxParas);
      // The branch id is read back from the request context after registration, and the commit
      // steps below treat it as the new branch's id.
      currentBranchId = KdtxRequestContext.get().getBranchId();
    }
    catch (Exception e)
    {
      throw new RegisterDtxException(e, DtxErrorCodeConstants.CASCADE_REGISTER_ERROR);
    }

    try
    {
      // The context names the cascade branch while it commits; the finally block restores the
      // parent id even when the commit fails.
      setCurrentBranchIdInContext(currentBranchId);
      // The boolean result is ignored, so a row in a status outside PCC_STATUS stays unchanged and
      // the commit still runs.
      updateBranch(xid, currentBranchId, BranchStatus.COMMITTING, null, PCC_STATUS);
      // If this insert throws, logId stays 0 and the finally block updates the log with that id.
      logId = DBLogger.insertActionLog(xid, ActionType.CASCADE_BRANCH_COMMIT, currentBranchId, triggerType);

      response = (DtxResponse)InvokerFactory.getTCCInvoker(InvokeType.BRANCH_COMMIT).doInvoke(dtxParas);
      String lastReturn = null;
      if (response != null)
      {
        lastReturn = response.toJsonString();
      }
      // The response JSON is stored in fresult together with the COMMITTED status.
      updateBranch(xid, currentBranchId, BranchStatus.COMMITTED, lastReturn, COMMITTING_STATUS);
    }
    catch (Exception e)
    {
      // The failure is recorded for the action log before the status update, which may fail too.
      remark = e.getMessage();
      result = DBLogger.RESULT_FAIL;
      // If this update throws, its exception propagates instead of the CommitDtxException, but the
      // finally block still runs.
      updateBranch(xid, currentBranchId, BranchStatus.COMMIT_FAILED, null, COMMITTING_STATUS);
      throw new CommitDtxException(e, DtxErrorCodeConstants.CASCADE_REGISTER_ERROR);
    }
    finally
    {
      setCurrentBranchIdInContext(parentBranchId);
      DBLogger.updateActionLog(xid, currentBranchId, logId, ActionType.CASCADE_BRANCH_COMMIT, result, remark);
    }
    return response;
  }

  /**
   * Finds the children of the earlier branch and, if there are any, sets all of them to DISCARD in
   * one statement through the three-argument overload.
   */
  private static void updateCascadeBranch(String currentBranchId, BranchParam param, String xid) throws Exception
  {
    List<TxBranchInfo> failedCascadeBranches = getBranchInfo(xid, currentBranchId, null, null);
    if (failedCascadeBranches != null && failedCascadeBranches.size() > 0)
    {
      updateCascadeBranch(xid, currentBranchId, BranchStatus.DISCARD);
    }
  }

  /**
   * Throws RegisterDtxException at the first failed rule, in this order: the context xid, the
   * cloud id, the app id, the context branch id, the service name, nesting depth, then cascade
   * sequence.
   */
  private static void check(BranchParam param, Long cascadeSeq, List<TxBranchInfo> branchInfos)
  {
    if (StringUtils.isEmpty(KdtxRequestContext.get().getXid()))
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_XID_EMPTY);
    }
    if (StringUtils.isEmpty(param.getCloudId()))
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_CLOUDID_EMPTY);
    }
    if (StringUtils.isEmpty(param.getAppId()))
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_APPID_EMPTY);
    }
    if (StringUtils.isEmpty(KdtxRequestContext.get().getBranchId()))
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_PARENTBRANCHID_EMPTY);
    }
    if (StringUtils.isEmpty(param.getServiceName()))
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_SERVICENAME_EMPTY);
    }
    List<TxBranchInfo> cascadeBranches = new ArrayList<>();
    Map<String, TxBranchInfo> allBranch = new HashMap<>(branchInfos.size());
    for (TxBranchInfo branchInfo : branchInfos)
    {
      if (KdtxRequestContext.get().getBranchId().equals(branchInfo.getParentBranchId()))
      {
        cascadeBranches.add(branchInfo);
      }
      allBranch.put(branchInfo.getBranchId(), branchInfo);
    }
    // levelSize counts the parent and its ancestors, so the new child keeps the chain within the
    // configured depth; with a level of 3, a parent directly under the root gives 2 and passes,
    // while a grandchild parent gives 3 and fails.
    int levelSize = buildBranchLevel(KdtxRequestContext.get().getBranchId(), allBranch);
    if (levelSize > DtxConfig.getCascadeLevel() - 1)
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_LEVEL_ERROR);
    }
    // Sequences start at 1; a null cascadeSeq fails here when it is unboxed, throwing
    // NullPointerException.
    if (cascadeSeq == 0)
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_START_ERROR);
    }
    // Non-discarded siblings each block their own sequence, and the new one may not fall below the
    // largest; with siblings 1 and 3, seq 2 fails as less, 3 fails as same, and 4 passes.
    Long maxCascadeSeq = 1L;
    for (TxBranchInfo branchInfo : cascadeBranches)
    {
      // 已废弃的分支不参与序号校验
      if (branchInfo.getBranchStatus() == BranchStatus.DISCARD.getCode())
      {
        continue;
      }
      if (cascadeSeq == branchInfo.getCascadeSeq())
      {
        throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_SAME_ERROR);
      }
      if (branchInfo.getCascadeSeq() > maxCascadeSeq)
      {
        maxCascadeSeq = branchInfo.getCascadeSeq();
      }
    }
    if (cascadeSeq < maxCascadeSeq)
    {
      throw new RegisterDtxException(DtxErrorCodeConstants.INVOKE_CASCADE_CASCADESEQ_LESS_ERROR);
    }
  }

  /**
   * 沿父分支逐级向上统计分支层级数
   *
   * @param parentBranchId 父分支ID
   * @param allBranch 所有分支
   * @return 层级中的分支数
   */
  private static int buildBranchLevel(String parentBranchId, Map<String, TxBranchInfo> allBranch)
  {
    // The set size is the level count; for a chain C→B→A, where A has an empty parent, it holds C,
    // B and A, giving 3, and an id missing from the map gives 1.
    Set<String> branchIds = new HashSet<>();
    branchIds.add(parentBranchId);
    do
    {
      TxBranchInfo branchInfo = allBranch.get(parentBranchId);
      if (branchInfo != null)
      {
        parentBranchId = branchInfo.getParentBranchId();
        if (StringUtils.isNotEmpty(parentBranchId))
        {
          branchIds.add(parentBranchId);
        }
        else
        {
          // Reached via a child, the root id is already in the set, so this add changes nothing in
          // that case.
          branchIds.add(branchInfo.getBranchId());
          break;
        }
      }
      else
      {
        break;
      }
    }
    while (true);

    return branchIds.size();
  }

  /**
   * Empty xid or parent id fall back to the request context, and a null parent is stored as an
   * empty string. A non-null param records its concrete class name beside its string form.
   */
  private static DtxParas buildParam(BranchParam param, String xid, String parentBranchId, Long cascadeSeq)
  {
    DtxParas dtxParas = new DtxParas();
    if (StringUtils.isEmpty(xid))
    {
      xid = KdtxRequestContext.get().getXid();
    }
    if (StringUtils.isEmpty(parentBranchId))
    {
      parentBranchId = KdtxRequestContext.get().getBranchId();
    }
    dtxParas.setCloudId(param.getCloudId());
    dtxParas.setAppId(param.getAppId());
    dtxParas.setResource(param.getServiceName());
    dtxParas.setBizId(param.getBizId());
    dtxParas.setXid(xid);
    dtxParas.setParentBranchId(parentBranchId == null ? "" : parentBranchId);
    dtxParas.setCascadeSeq(cascadeSeq);
    Param params = param.getParam();
    if (params != null)
    {
      dtxParas.setParamType(params.getClass().getName());
      dtxParas.setParam(JsonUtils.getParasStr(params));
    }
    return dtxParas;
  }

  private static DtxResponse buildResponse(String result)
  {
    return null;
  }

  /**
   * Conditional status change that returns true only when exactly one row changed, and throws
   * KdtxException when no allowed prior status is given. Bind values follow the placeholders:
   * status, optional result, xid, then branch id. The allowed statuses are inlined into the SQL
   * rather than bound.
   */
  private static boolean updateBranch(String xid, String branchId, BranchStatus branchStatus, String result,
      BranchStatus[] originalStatuses) throws Exception
  {
    if (originalStatuses == null || originalStatuses.length == 0)
    {
      ExceptionLogger.error(CascadeInvokeManager.class, "KdtxMonitorLog originalStatuses is empty!");
      throw new KdtxException();
    }
    List<Object> paramList = new ArrayList<>();
    paramList.add(branchStatus.getCode());
    if (result != null)
    {
      paramList.add(result);
    }
    paramList.add(xid);
    paramList.add(branchId);
    Object[] params = paramList.toArray();
    String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, ";
    if (result != null)
    {
      sql += "fresult = ?, ";
    }
    sql += "fupdate_time = NOW() WHERE fxid = ? AND fbranch_id =? AND fstatus in ( %s )";
    sql = String.format(sql, EnumUtils.toString(originalStatuses));
    String endSql = sql;
    return MultiDBWriteHandler.execute(() -> {
      return DB.update(DBRoute.base, endSql, params);
    }) == 1;
  }

  /**
   * Sets the status of every row of the xid under the given parent; it returns true only when
   * exactly one row changed, so two or more children give false, which the caller does not check.
   */
  private static boolean updateCascadeBranch(String xid, String parentBranchId, BranchStatus branchStatus)
      throws Exception
  {
    List<Object> paramList = new ArrayList<>();
    paramList.add(branchStatus.getCode());
    paramList.add(xid);
    paramList.add(parentBranchId);
    Object[] params = paramList.toArray();
    String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, fupdate_time = NOW() WHERE fxid = ? AND fparent_branch_id =? ";
    return MultiDBWriteHandler.execute(() -> {
      return DB.update(DBRoute.base, sql, params);
    }) == 1;
  }

  /**
   * Optional filters are appended only when given, and bind values are added in the same order as
   * their clauses. Result columns map by position into TxBranchInfo, and rows are ordered by fseq.
   */
  private static List<TxBranchInfo> getBranchInfo(String xid, String parentBranchId, Long cascadeSeq,
      BranchStatus[] originalStatuses)
  {
    List<Object> paramsList = new ArrayList<>();
    paramsList.add(xid);
    String sql =
        "SELECT fresource, fparas, fid, fstatus, fbranch_id, fseq ,fxid ,fparent_branch_id,fchild_seq FROM t_cbs_dtx_branch WHERE fxid = ? ";
    String orderby = " ORDER BY fseq ASC ";

    if (!StringUtils.isEmpty(parentBranchId))
    {
      paramsList.add(parentBranchId);
      sql = sql + " and fparent_branch_id = ? ";
    }
    if (cascadeSeq != null)
    {
      paramsList.add(cascadeSeq);
      sql = sql + " and fchild_seq = ? ";
    }
    if (originalStatuses != null && originalStatuses.length > 0)
    {
      String statusSql = " and fstatus in ( %s ) ";
      statusSql = String.format(statusSql, EnumUtils.toString(originalStatuses));
      sql = sql + statusSql;
    }
    sql = sql + orderby;
    Object[] params = paramsList.toArray(new Object[paramsList.size()]);
    return DB.query(DBRoute.base, sql, params, rs -> {
      // With no matching rows the handler returns an empty list rather than null.
      List<TxBranchInfo> ret = new ArrayList<>(8);
      while (rs.next())
      {
        TxBranchInfo txBranchInfo = new TxBranchInfo();
        txBranchInfo.setResource(rs.getString(1));
        txBranchInfo.setParas(rs.getString(2));
        txBranchInfo.setId(rs.getLong(3));
        txBranchInfo.setBranchStatus(rs.getInt(4));
        txBranchInfo.setBranchId(rs.getString(5));
        txBranchInfo.setSeq(rs.getLong(6));
        txBranchInfo.setXid(rs.getString(7));
        txBranchInfo.setParentBranchId(rs.getString(8));
        txBranchInfo.setCascadeSeq(rs.getLong(9));
        ret.add(txBranchInfo);
      }
      return ret;
    });
  }

  /**
   * With fseq values 0, 1 and 4 this returns 5; with no rows for the xid it returns 0.
   */
  private static long getSeq(String xid)
  {
    String seqSql =
        "SELECT CASE WHEN (COUNT(1) = 0) THEN 0 ELSE MAX(fseq) + 1 END FROM t_cbs_dtx_branch WHERE fxid = ? ";
    Object[] seqParams = {xid};
    return DB.query(DBRoute.base, seqSql, seqParams, rs -> {
      if (rs.next())
      {
        return rs.getLong(1);
      }
      return 0L;
    });
  }

  private static void setCurrentBranchIdInContext(String branchId)
  {
    KdtxRequestContext.get().setBranchId(branchId);
  }

  /**
   * Returns the first match in fseq order; rows with cascade sequence 0 never match.
   */
  private static TxBranchInfo getCurrentBranch(List<TxBranchInfo> branchInfos, String parentBranchId, Long cascadeSeq)
  {
    for (TxBranchInfo branchInfo : branchInfos)
    {
      if (branchInfo.getCascadeSeq() != 0 && branchInfo.getCascadeSeq() == cascadeSeq
          && StringUtils.isNotEmpty(branchInfo.getParentBranchId())
          && branchInfo.getParentBranchId().equals(parentBranchId))
      {
        return branchInfo;
      }
    }
    return null;
  }

  private static class BranchLevel
  {
    String branchId;
    String parentBranchId;
    List<BranchLevel> childLevel;

    public String getBranchId()
    {
      return branchId;
    }

    public void setBranchId(String branchId)
    {
      this.branchId = branchId;
    }

    public String getParentBranchId()
    {
      return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId)
    {
      this.parentBranchId = parentBranchId;
    }

    public List<BranchLevel> getChildLevel()
    {
      return childLevel;
    }

    public void setChildLevel(List<BranchLevel> childLevel)
    {
      this.childLevel = childLevel;
    }
  }
}
