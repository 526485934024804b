/*
 * Base for distributed-transaction sessions, holding the transaction type, scene code, async
 * flags, MQ mode and DB route, and driving begin, commit and rollback against the per-request
 * KdtxRequestContext. begin only checks that no transaction is open, while doBegin, for
 * subclasses, stages context values in DtxContext and starts the transaction through the
 * TransactionManager when the request context marks it as the first begin. Commit and rollback
 * reset the request's committed and first flags before calling the subclass's doCommit or
 * doRollback, so a nested child can begin again. The async setters also write through to
 * DtxContext.
 */
package kd.bos.kdtx.sdk.session;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.TxInvoker;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.exception.ExceptionUtil;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.sdk.tm.TransactionManager;
import kd.bos.kdtx.sdk.tm.TransactionManagerHolder;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractSession extends ListenSession implements Session {

	/**
	 * 事务类型
	 */
	private DtxType dtxType;

	/**
	 * 分布式事务场景编码
	 */
	private String scenesCode;

	/**
	 * commit是否异步执行
	 */
	private boolean asyncCommit;

	/**
	 * rollback是否异步执行
	 */
	private boolean asyncRollback;

	/**
	 * 是否以MQ模式运行
	 */
	private boolean runMqModel;

	/**
	 * db路由
	 */
	protected DBRoute dbRoute;

	@SdkInternal
	@Override
	public void begin() {
		assertDtxNotExist();
	}

	@SdkInternal
	public void begin(boolean isReentrant) {
		// A reentrant begin skips the check, letting a nested call join a transaction that is
		// already open.
		if (!isReentrant) {
			assertDtxNotExist();
		}
	}

	@SdkInternal
	protected void doBegin() throws BeginDtxException {
		// Captured before beginning so that, on failure, a newly pushed xid can be told apart from
		// the parent's.
		String parentXid = KdtxRequestContext.get().getXid();
		// Only the first begin in a request does any work; later calls fall through as no-ops
		// until the flag is reset.
		if (KdtxRequestContext.get().isFirst()) {
			try {
				// 初始化当前路由下的本地事务表
				TableInitConfig.initLocalTable(dtxType.getCode(), dbRoute);
				// The route key is put in DtxContext only for TCC; other types use the route only
				// for table initialisation.
				if (this.dtxType == DtxType.TCC && this.dbRoute != null) {
					DtxContext.setDbRoute(this.dbRoute.getRouteKey());
				}
				DtxContext.setTxCode(this.getScenesCode());
				DtxContext.setTxType(Integer.toString(this.getDtxType().getCode()));
				if (DtxConfig.canRunMqMode(this.isRunMqModel())) {
					DtxContext.setRunMqModel(this.isRunMqModel());
				}
				getTm().begin();
				// Cleared after a successful begin so nested doBegin calls in the same request
				// skip.
				KdtxRequestContext.get().setFirst(false);
			} catch (Exception e) {
				// 出现异常，移除本次新开启的事务
				String newXid = KdtxRequestContext.get().getXid();
				// Pops only an xid that begin pushed; if it failed before changing the xid, the
				// parent's transaction is left in place.
				if (newXid != null && !newXid.equals(parentXid)) {
					KdtxRequestContext.popDealedTx(newXid);
				}
				throw ExceptionUtil.wrapBeginExcpetion(e);
			} finally {
				// Runs on success and failure alike, so staged DtxContext values last only for
				// this begin.
				DtxContext.remove();
			}
		}
	}

	@Override
	public void commit() {
		try {
			// The no-argument commit runs asynchronously.
			commit(true);
		} catch (Exception e) {
			throw ExceptionUtil.wrapCommintExcpetion(e);
		}
	}

	public void commit(boolean asyncCommit) {
		try {
			this.setAsyncCommit(asyncCommit);
			// Reset before doCommit, so the context reads as committed even if doCommit then
			// fails.
			this.resetContextForNestChildBegin();
			doCommit();
		} catch (Exception e) {
			throw ExceptionUtil.wrapCommintExcpetion(e);
		}
	}

	@SdkInternal
	protected abstract void doCommit() throws Exception;

	@Override
	public void rollback() {
		this.rollback(true);
	}

	public void rollback(boolean asyncRollback) {
		try {
			// Rolling back with no xid logs and returns quietly instead of throwing.
			this.assertDtxExist();
		} catch (Exception e) {
			ExceptionLogger.error(AbstractSession.class, "KdtxMonitorLog xid is null when rollbacking", e);
			return;
		}
		this.setAsyncRollback(asyncRollback);
		try {
			// Rollback restates MQ mode in DtxContext before delegating, gated by DtxConfig as in
			// doBegin.
			if (DtxConfig.canRunMqMode(this.isRunMqModel())) {
				DtxContext.setRunMqModel(this.isRunMqModel());
			}
			this.resetContextForNestChildBegin();
			doRollback();
		} catch (Exception e) {
			throw ExceptionUtil.wrapRollBackExcpetion(e);
		}
	}

	@SdkInternal
	protected abstract void doRollback() throws Exception;

	@SdkInternal
	protected void assertDtxNotExist() {
		// isCommitted false means a transaction is still open, so beginning again is refused.
		if (!KdtxRequestContext.get().isCommitted()) {
			throw new BeginDtxException(DtxErrorCodeConstants.DTX_NOT_REPEAT_BEGIN);
		}
	}

	@SdkInternal
	protected void assertDtxExist() {
		String xid = KdtxRequestContext.get().getXid();
		if (xid == null) {
			throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
		}
	}

	@SdkInternal
	protected TransactionManager getTm() {
		return TransactionManagerHolder.get();
	}

	public String getScenesCode() {
		return scenesCode;
	}

	@SdkInternal
	public void setScenesCode(String scenesCode) {
		this.scenesCode = scenesCode;
	}

	@SdkInternal
	public DtxType getDtxType() {
		return dtxType;
	}

	@SdkInternal
	public void setDtxType(DtxType dtxType) {
		this.dtxType = dtxType;
	}

	@SdkInternal
	public boolean isAsyncCommit() {
		return asyncCommit;
	}

	@SdkInternal
	public void setAsyncCommit(boolean asyncCommit) {
		this.asyncCommit = asyncCommit;
		// Written through to DtxContext so settings made before begin reach the transaction
		// manager.
		DtxContext.setAsyncCommit(asyncCommit);
	}

	@SdkInternal
	public boolean isAsyncRollback() {
		return asyncRollback;
	}

	@SdkInternal
	public void setAsyncRollback(boolean asyncRollback) {
		this.asyncRollback = asyncRollback;
		DtxContext.setAsyncRollback(asyncRollback);
	}

	@SdkInternal
	public boolean isRunMqModel() {
		return runMqModel;
	}

	@SdkInternal
	public void setRunMqModel(boolean runMqModel) {
		this.runMqModel = runMqModel;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public void setDbRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	@SdkInternal
	public final void setCallback(String appId, DTXCallback dtxCallback) {
		String xid = KdtxRequestContext.get().getXid();
		if (StringUtils.isEmpty(appId)) {
			throw new KdtxException("appId required");
		}
		if (dtxCallback == null) {
			throw new KdtxException("dtxCallback function required");
		}
		String className = dtxCallback.getClass().getName();

		if (StringUtils.isEmpty(xid)) {
			throw new KdtxException("kdtx has not begin,pls registry or try first");
		}

		// Rejected because the callback is recorded by class name and a lambda's generated class
		// cannot be named that way.
		if (className.contains("$Lambda$")) {
			throw new KdtxException("don't support lambda express");
		}

		// 匿名或嵌套的内部类 getSimpleName 可能返回空字符串，
		// 通过比较简单类名与全类名最后一段来区分是否内部类
		String simpleName = dtxCallback.getClass().getSimpleName();
		String lastClassName = className.substring(className.lastIndexOf(".") + 1);

		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.setAppId(appId);
		callbackInfo.setClassName(dtxCallback.getClass().getName());
		// For "a.b.Outer$Inner" the simple name "Inner" differs from "Outer$Inner", so it is
		// inner; an anonymous "Outer$1" has an empty simple name and is inner too; a top-level
		// "a.b.Cb" gives "Cb" both ways and is not.
		callbackInfo.setInnerClass(!simpleName.equals(lastClassName));

		// Keyed by xid, so a second call in the same transaction replaces the earlier callback.
		TxInvoker.callbackCache.put(xid, callbackInfo);
	}

	@SdkInternal
	public static String covert2Str(List<String> bizIds) {
		StringBuilder ids = new StringBuilder();
		if (bizIds != null && bizIds.size() > 0) {
			for (int i = 0; i < bizIds.size(); i++) {
				ids.append(bizIds.get(i));
				if (i != bizIds.size() - 1) {
					ids.append(",");
				}
			}
		}

		String rs = ids.toString();

		if (rs.length() >= 100) {
			rs = rs.substring(0, 100);
		}

		return rs;
	}

	/**
	 * 重置上下文状态，使嵌套的子事务可以重新 begin
	 */
	private void resetContextForNestChildBegin() {
		KdtxRequestContext.get().setCommitted(true);
		KdtxRequestContext.get().setFirst(true);
	}

}
