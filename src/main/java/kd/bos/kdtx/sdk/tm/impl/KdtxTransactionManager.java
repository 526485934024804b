/*
 * Runs each step of a TCC-style distributed transaction by passing it to the invoker that
 * InvokerFactory returns for a matching InvokeType. Begin, commit, rollback and business-info pass
 * null parameters. The two branch-registration methods first store a fresh branch id in the
 * request context and then invoke. The try step runs inside DBLogger tracing and keeps a marker
 * for the xid in a shared distributed cache while prepare runs.
 */
package kd.bos.kdtx.sdk.tm.impl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.KdtxRequestContext;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.sdk.tm.TransactionManager;

public class KdtxTransactionManager implements TransactionManager {
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("kdtx", new DistributeCacheHAPolicy(true, false));

	public void begin() throws Exception {
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(null);
	}

	public void branchRegister(DtxParas dtxParas) throws Exception {
		// Each call generates a new id, so registering twice in one request replaces the branch id
		// held in the context.
		String branchId = Long.toString(ID.genLongId());
		KdtxRequestContext.get().setBranchId(branchId);
		InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(dtxParas);
	}

	public void registerCascadeBranch(DtxParas dtxParas) throws Exception {
		String branchId = Long.toString(ID.genLongId());
		KdtxRequestContext.get().setBranchId(branchId);
		InvokerFactory.getTCCInvoker(InvokeType.CASCADE_BRANCH_REGISTER).doInvoke(dtxParas);
	}

	public void branchTry(DtxParas dtxParas) throws Exception {
		DBLogger.traceAction(() -> {
			String xid = KdtxRequestContext.get().getXid();
			try {
				// The marker is removed in the finally block even when prepare throws. The expiry
				// from getAllowLongTryTime limits how long the marker can stay if removal never
				// runs.
				cache.put("kdtx_branchLongTry_" + xid, xid, getAllowLongTryTime());
				InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(dtxParas);
			} finally {
				cache.remove("kdtx_branchLongTry_" + xid);
			}
		}, KdtxRequestContext.get().getXid(), KdtxRequestContext.get().getBranchId(), ActionType.BRANCH_TRY);
	}

	public void txCommit() throws Exception {
		InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(null);
	}

	public void txRollback() throws Exception {
		InvokerFactory.getTCCInvoker(InvokeType.TX_ROLLBACK).doInvoke(null);
	}

	public void setBusinessInfo() throws Exception {
		InvokerFactory.getTCCInvoker(InvokeType.SET_BUSINESS_INFO).doInvoke(null);
	}

	/**
	 * With 3 retries and a 5000 timeout, the 5000 becomes 5 and the method returns 15. With 0
	 * retries it returns 5.
	 */
	private static int getAllowLongTryTime() {
		int retries = DtxConfig.getBranchPrepareLocalRetries();
		int tryTimeout = DtxConfig.getBranchPrepareTimeout() / 1000;
		return retries > 0 ? retries * tryTimeout : tryTimeout;
	}
}
