/*
 * Runs a participant's Try, confirm and cancel steps, each inside a transaction opened with
 * TX.requiresNew. If the subclass step throws, the transaction is marked for rollback and the
 * exception is rethrown. doTry first reads the branch row in t_cbs_dtx_branch and refuses to run
 * unless its status is PREPARING. Subclasses can store recovery strings with saveData and read
 * them back with loadData. These rows live in t_cbs_dtx_tcc_branchdata, keyed by the xid and
 * branch id taken from KdtxRequestContext, so every data helper needs that context set for the
 * current request; after confirm or cancel returns without throwing, the rows are deleted.
 */
package kd.bos.kdtx.sdk.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.entity.DtxTCCLog;
import kd.bos.kdtx.sdk.exception.tcc.TCCLoadDataException;
import kd.bos.kdtx.sdk.exception.tcc.TCCLogInsertException;
import kd.bos.kdtx.sdk.exception.tcc.TCCLogUpdateException;
import kd.bos.kdtx.sdk.exception.tcc.TCCSaveDataException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * TCC事务处理抽象类
 *
 * 使用本类的子类时(以服务或租户方式运行), 通常需要考虑以下特征:
 *  1. 幂等 -- 所有的Try/Confirm/Cancel 方法应支持幂等调用(重复调用同样的结果)
 *  2. 空补偿 -- 某种原因Try未执行(如请求未送达), 而Cancel虽被调因收不到原Try请求也无法作补偿(空补偿), 也因此Cancel、Confirm操作都需要支持空补偿功能控制
 *  3. 防悬挂控制 -- 因其他原因导致Cancel请求比原先到达的Try请求还早(悬挂), 这种情况下需要拒绝执行该悬挂Try, 即Try需要做防悬挂控制
 *
 *  基于以上的要求, 建议使用时结合入参中的全局事务的xid/branchId做对应的控制
 */
@SdkPublic
public abstract class TCCAdapterService implements TCCService{

    private static Log logger = LogFactory.getLog(TCCAdapterService.class);

    /**
     * Try
     */
    public abstract void Try(Object param) throws Exception;

    /**
     * confirm
     *
     * @param lastReturn 上次Try方法的响应结果,如需要用到之前的返回结果请降低类耦合性放键值态存储
     * @return 可以立即返回
     */
    public abstract DtxResponse confirm(Object param, Object lastReturn) throws Exception;

    /**
     * cancel
     */
    public abstract void cancel(Object param) throws Exception;

    /**
     * try重试执行
     */
    @Override
    @SdkInternal
    public final void doTry(Object param) throws Exception {

        // A missing branch row also counts as not preparing, so Try is refused; this check runs
        // before any transaction is opened.
        if(!isPreparing()) {
            String message = "branch status is not PREPARING, can not try!";
            logger.error(message);
            throw new TCCTryException(message);
        }
        // On an exception the handle is marked for rollback before try-with-resources closes it,
        // and the same exception is then rethrown to the caller.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.Try(param);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 二阶段提交重试执行
     */
    @Override
    @SdkInternal
    public final DtxResponse doConfirm(Object param, Object lastReturn) throws Exception {

        DtxResponse dtxResponse;
        // The response is held until the transaction has closed, so deleteData runs only after
        // confirm's transaction ended without an exception.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                dtxResponse = this.confirm(param, lastReturn);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }

        // 提交成功后删除保存数据
        deleteData();

        // deleteData logs and swallows its own errors, so a failed cleanup never changes the
        // response returned here.
        return dtxResponse;
    }

    /**
     * 二阶段回滚重试执行
     */
    @Override
    @SdkInternal
    public final void doCancel(Object param) throws Exception {

        // A thrown cancel skips deleteData, which leaves the saved rows readable through loadData
        // on the next cancel call.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.cancel(param);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }

        // 回滚成功后删除保存数据
        deleteData();
    }

    /**
     * 保存需要恢复的业务数据
     *
     * @param appendDataSet 数据集，一条Set中的数据可以是json字符串，要求每条数据长度不超过500字符
     * @throws TCCSaveDataException
     */
    protected void saveData(Set<String> appendDataSet) throws TCCSaveDataException {
        if (appendDataSet == null || appendDataSet.size() == 0) {
            throw new TCCSaveDataException("dataList is empty.");
        }

        // The count covers every row stored for this xid and branch, so the limit applies across
        // all earlier saveData calls; for example, with 3 rows saved, 2 appended and a limit of 4,
        // the total is 5 > 4 and the call fails before anything is written.
        int saveDataSize = countSaveData();
        int appendDataSize = appendDataSet.size();
        if (saveDataSize + appendDataSize > DtxConfig.getTCCSaveDataLimit()) {
            throw new TCCSaveDataException("size of dataList > max limit.");
        }

        for (String appendData : appendDataSet) {
            // Empty strings skip only the length check; they are still passed to save along with
            // the rest of the set.
            if (StringUtils.isEmpty(appendData)) continue;
            if (appendData.length() > 500) {
                String errorMsg = "append data contains string which length over 500";
                throw new TCCSaveDataException(errorMsg);
            }
        }

        // The whole set goes in one batch insert inside its own transaction, which is rolled back
        // as a unit if the insert throws.
        save(appendDataSet);
    }

    /**
     * 保存需要恢复的业务数据
     *
     * @param data 数据字符串，可以是Json字符串，要求长度不超过500字符
     * @throws TCCSaveDataException
     */
    protected void saveData(String data) throws TCCSaveDataException {
        // A one-element set, so a single string goes through the same emptiness, limit and length
        // checks.
        Set<String> set = new HashSet<>(1);
        set.add(data);
        saveData(set);
    }

    /**
     * 加载已经保存的业务数据
     *
     * @return 数据集合，没有数据时为null
     * @throws TCCLoadDataException
     */
    protected Set<String> loadData() throws TCCLoadDataException {
        // Only rows of type '0', the type that save writes, are read back.
        String sql = "SELECT fdata FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ? AND fbranch_id = ? AND ftype = '0'";
        Object[] params = new Object[]{KdtxRequestContext.get().getXid(), KdtxRequestContext.get().getBranchId()};
        return DB.query(DBRoute.base, sql, params, resultSet -> {
            Set<String> dataSet = new HashSet<>(16);
            while (resultSet.next()) {
                dataSet.add(resultSet.getString(1));
            }
            // An empty result yields null rather than an empty set, so callers must check for
            // null.
            return dataSet.size() == 0 ? null : dataSet;
        });
    }

    /**
     * 记录当前阶段
     *
     * @param section
     */
    private void insertLog(Section section) {
        try {
            String sql = "INSERT INTO t_cbs_dtx_tcc_section(fid,fxid,fbranch_id,fsection,fcreate_time) " +
                    "VALUES (?,?,?,?,now())";
            // Each call inserts a new row with a freshly generated id, keyed by the current xid
            // and branch id.
            Object[] params = new Object[]{ID.genLongId(),KdtxRequestContext.get().getXid(),KdtxRequestContext.get().getBranchId(),section.getCode()};
            DB.execute(DBRoute.base, sql, params);

        } catch (Exception e) {
            String msg = "tcc log insert error.";
            // Any failure is wrapped in TCCLogInsertException, which keeps the original exception
            // as its cause.
            throw new TCCLogInsertException(msg, e);
        }
    }

    /**
     * 查询日志记录当阶段
     *
     * @return
     */
    private DtxTCCLog query() {
        String sql = "SELECT fid,fxid,fbranch_id,fsection,fcreate_time,fupdate_time FROM t_cbs_dtx_tcc_section " +
                "WHERE fxid = ? AND fbranch_id = ?";
        Object[] params = new Object[]{KdtxRequestContext.get().getXid(), KdtxRequestContext.get().getBranchId()};
        return DB.query(DBRoute.base, sql, params, resultSet -> {
            DtxTCCLog dtxTCCLog = new DtxTCCLog();
            // If several rows match, each one overwrites the fields, so the last row read wins;
            // with no match an empty DtxTCCLog is returned, never null.
            while (resultSet.next()) {
                dtxTCCLog.setFid(resultSet.getLong(1));
                dtxTCCLog.setXid(resultSet.getString(2));
                dtxTCCLog.setBranchId(resultSet.getString(3));
                dtxTCCLog.setSection(resultSet.getString(4));
                dtxTCCLog.setCreateTime(resultSet.getTimestamp(5));
                dtxTCCLog.setUpdateTime(resultSet.getTimestamp(6));
            }
            return dtxTCCLog;
        });
    }

    /**
     * 查询是否有提供方分支记录.
     *
     * @return
     */
    private boolean isExistBranch() {
        String sql = "SELECT COUNT(fid) FROM t_cbs_dtx_branch WHERE fxid = ? AND fbranch_id = ?";

        return DB.query(DBRoute.base, sql, getQueryParams(), resultSet -> {
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                // True only for exactly one branch row; zero rows or several rows both give false.
                if(count ==1) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * 提交阶段，更新日志当前阶段
     *
     * @param section
     * @return
     */
    private int updateLog(Section section) {
        try {
            String sql = "UPDATE t_cbs_dtx_tcc_section SET fsection = ?, fupdate_time = NOW() " +
                    " WHERE fxid = ? AND fbranch_id = ? AND fsection = ?";
            Object[] params = new Object[]{section.getCode(), KdtxRequestContext.get().getXid(),
                    KdtxRequestContext.get().getBranchId(), Section.TRY.getCode()};
            return DB.update(DBRoute.base, sql, params);
        } catch (Exception e) {
            String msg = "tcc log update error.";
            throw new TCCLogUpdateException(msg, e);
        }
    }

    /**
     * TCC执行阶段
     */
    public enum Section {
        /**
         * These codes are the string values stored in and compared against the fsection column.
         */
        TRY("0"), CONFIRM("1"), CANCEL("2");

        private String code;

        Section(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    private Object[] getQueryParams() {
        return new Object[]{KdtxRequestContext.get().getXid(), KdtxRequestContext.get().getBranchId()};
    }

    private int countSaveData() {
        String sql = "SELECT count(fid) FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ? AND fbranch_id = ?";
        KdtxRequestContext context = KdtxRequestContext.get();
        Object[] params = new Object[]{context.getXid(), context.getBranchId()};
        // Counts all rows for the branch regardless of ftype, and returns 0 when the query yields
        // no row.
        return DB.query(DBRoute.base, sql, params, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        });
    }

    private void save(Set<String> dataSet) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                String sql = "INSERT INTO t_cbs_dtx_tcc_branchdata" +
                        "(fid, fxid, fbranch_id, fdata, ftype, fcreate_time) " +
                        "VALUES(?, ?, ?, ?, '0', now())";

                List<Object[]> params = new ArrayList<>(dataSet.size());
                for (String data : dataSet) {
                    Object[] param = new Object[]{ID.genLongId(),
                            KdtxRequestContext.get().getXid(),
                            KdtxRequestContext.get().getBranchId(), data};
                    params.add(param);
                }
                DB.executeBatch(DBRoute.base, sql, params);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void deleteData() {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                String sql = "DELETE FROM t_cbs_dtx_tcc_branchdata WHERE fxid = ? AND fbranch_id = ?";
                Object[] param = new Object[]{KdtxRequestContext.get().getXid(), KdtxRequestContext.get().getBranchId()};
                DB.execute(DBRoute.base, sql, param);
            } catch (Exception e) {
                logger.error("TCC delete data Exception.", e);
                // The delete is rolled back but the error is not rethrown, so confirm and cancel
                // still succeed while the rows stay behind.
                txHandle.markRollback();
            }
        }
    }

    private boolean isPreparing() {
        String sql = "SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? AND fbranch_id = ?";
        return DB.query(DBRoute.base, sql, getQueryParams(), resultSet -> {
            if (resultSet.next()) {
                // fstatus is read as a string and parsed as an int, so a non-numeric value makes
                // isPreparing throw NumberFormatException.
                int status = Integer.parseInt(resultSet.getString(1));
                if (status == GlobalTxStatus.PREPARING.getCode()) {
                    return true;
                }
            }
            return false;
        });
    }
}
