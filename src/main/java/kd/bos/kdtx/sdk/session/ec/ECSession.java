/*
 * Collects compensation branch registrations for a distributed transaction and releases them when
 * that transaction ends. The register overloads all funnel into the list-based register, which
 * validates the local transaction, database route and ids, calls doBegin and addCommitListener,
 * then appends a DtxParas to a static per-xid list and also inserts it into a local table.
 * doCommit later takes that list and either publishes each entry through a message publisher or
 * registers each as a branch with getTm() and commits; doRollback drops the list and rolls back.
 * The static map is shared by every session instance and is keyed by the xid held in
 * KdtxRequestContext.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ECSession extends AbstractSession {
	private static final Log log = LogFactory.getLog(ECSession.class);
	/**
	 * 
	 * 按xid缓存已注册的DTX参数，事务提交或回滚时取出处理。
	 * 
	 */
	private static Map<String, List<DtxParas>> batchMsg = Collections.synchronizedMap(new HashMap<String, List<DtxParas>>());

	/**
	 * Every session starts as EC type with the MQ-mode flag on; whether MQ mode really runs is
	 * decided again in doCommit.
	 */
	public ECSession() {
		setDtxType(DtxType.EC);
		setRunMqModel(true);
	}

	// 仅当当前xid存在注册信息时回滚
	@Override
	protected void doRollback() throws Exception {
		String curDealXid = KdtxRequestContext.get().getXid();
		// remove returns non-null only if register stored entries for this xid, so a rollback
		// without registrations neither rolls back nor pops the xid.
		if (batchMsg.remove(curDealXid) != null) {
			try {
			getTm().txRollback();
			}finally {
				// Popping in finally keeps the xid from staying marked as in progress even when
				// txRollback throws.
				KdtxRequestContext.popDealedTx(curDealXid);	
			}
		}
	}

	// 提交当前xid的注册信息：MQ模式下发布消息，否则注册分支并提交
	@Override
	@SdkInternal
	protected void doCommit() throws Exception {
		String curDealXid = KdtxRequestContext.get().getXid();
		// Removing the list before processing means a second commit for the same xid finds null
		// and does nothing.
		List<DtxParas> dtxParas = batchMsg.remove(curDealXid);
		if (dtxParas != null) {
			MessagePublisher pub = null;
			// Saved so the finally block can restore the caller's branch id after the loop.
			String parentBranchId = KdtxRequestContext.get().getBranchId();
			try {
				if (DtxConfig.canRunMqMode(isRunMqModel())) {
					DtxContext.setRunMqModel(true);
					pub = PublishManager.getPublisher(getScenesCode());
				}
				// Every entry gets the same total, e.g. three registrations each carry totalBranch
				// 3.
				int totalBranches = dtxParas.size();
				Iterator<DtxParas> it = dtxParas.iterator();
				while (it.hasNext()) {
					DtxParas para = it.next();
					para.setTotalBranch(totalBranches);
					para.setXid(curDealXid); // 关联xid
					if (!DtxConfig.canRunMqMode(isRunMqModel())) {
						getTm().branchRegister(para);
					} else {
						// In MQ mode no branch is registered with the transaction manager, so a
						// branch id is generated locally and sent inside the message.
						String branchId = Long.toString(ID.genLongId());
						para.setBranchId(branchId);
						if (pub != null) {
							pub.publish(para, para.getAppId());
						}
					}
					it.remove();
				}
				// The transaction manager is committed only in non-MQ mode; in MQ mode the
				// published messages are the only output.
				if (!DtxConfig.canRunMqMode(isRunMqModel())) {
					getTm().txCommit();
				}
			} finally {
				KdtxRequestContext.get().setBranchId(parentBranchId);
				KdtxRequestContext.popDealedTx(curDealXid);
				if (pub != null) {
					pub.close();
				}
			}
		}
	}
	
	@Deprecated
	@SdkDeprecated
	@SdkInternal
	public void setBusinessType(String businessType) throws KdtxException {
		if (StringUtils.isEmpty(businessType)) {
			throw new KdtxException("param businessType can not be null or empty");
		}
		DtxContext.setBusinessType(businessType);
	}
	
	/**
	 * 客户调用该接口，设置补偿任务的归类信息。
	 * 
	 * @param businessIds
	 *            业务标识列表
	 */
	public void setBusinessInfo(List<String> businessIds) throws KdtxException {
		if (CollectionUtils.isEmpty(businessIds)) {
			throw new KdtxException("param businessIds can not be null or empty");
		}
		// setBusinessType (or the scene configuration) must run first, otherwise the ids are
		// rejected.
		if (!DtxContext.isSetBusinessType()) {
			throw new KdtxException("businessType should be setted before set businessInfo or setted in sceneInfo list page");
		}
		DtxContext.setBusinessIds(businessIds);
		// The transaction manager is updated only while an xid exists and the transaction is not
		// yet committed; otherwise the ids stay only in DtxContext.
		if (StringUtils.isNotEmpty(KdtxRequestContext.get().getXid()) && !KdtxRequestContext.get().isCommitted()) {
			try {
				getTm().setBusinessInfo();
			} catch (Exception e) {
				throw new KdtxException("setBusinessInfo error:", e);
			}
		} 
	}

	public void register(final String cloudId, final String appId, final String serviceName, final Param param, final String branchScenesCode, final List<String> bizIds) throws DtxSdkException {
        
		// Marked uncommitted up front; the catch block flips it back to committed and first so a
		// failed registration leaves the context reset.
		KdtxRequestContext.get().setCommitted(false);
        try {
		AssertUtils.assertTrueAndLog(TX.inTX(), "KdtxMonitorLog local tx has not begin.", new RegisterDtxException(DtxErrorCodeConstants.LOCAL_TX_EMPTY));
		
		AssertUtils.assertTrue((getDtxType() != null), new RegisterDtxException(DtxErrorCodeConstants.DTX_NOT_BEGIN));
		
		// The route key comes from the route the current transaction wrote to, else from a route
		// kept by an earlier call, else empty, which fails the next check.
		final String writtenRouteKey = (TX.getWrittenRouteKey() != null) ? TX.getWrittenRouteKey() : (dbRoute == null) ? "" : dbRoute.getRouteKey();
		AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(writtenRouteKey), "KdtxMonitorLog dbRoute is empty, pls write the business DB first.", new RegisterDtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY));
		// Kept on the session so later registrations without a fresh write can reuse it.
		dbRoute = DBRoute.of(writtenRouteKey);
		
		AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(cloudId) && StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(serviceName), "KdtxMonitorLog some param is empty, pls confirm.", new RegisterDtxException(DtxErrorCodeConstants.CLOUDID_OR_APPID_EMPTY));
        
		doBegin();
        final String xid = KdtxRequestContext.get().getXid();
        AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(xid), "KdtxMonitorLog xid is empty, pls confirm the tcc is begin.", new RegisterDtxException(DtxErrorCodeConstants.XID_EMPTY));
        addCommitListener();
        final String bizId = covert2Str(bizIds);
        
        final DtxParas dtxParas = new DtxParas();

        dtxParas.setCloudId(cloudId);
        dtxParas.setAppId(appId);
        dtxParas.setResource(serviceName);
        dtxParas.setParamType("");
        dtxParas.setParam("");
        dtxParas.setSceneCode(getScenesCode()); 
        dtxParas.setBranchCode(branchScenesCode == null ? "" : branchScenesCode); 
        dtxParas.setBizId(bizId); 
        dtxParas.setTxType(getDtxType().getCode() + "");
        
        // The param is carried only as JSON bytes; the string param and paramType fields are left
        // empty.
        dtxParas.setParasBytes(JsonUtils.serialization(param));
        final List<DtxParas> msgs = batchMsg.computeIfAbsent(xid, k -> new ArrayList<DtxParas>());
        // The sequence is the list size before adding, so the first registration for an xid gets
        // 0, the second 1.
        dtxParas.setSeq(msgs.size());
		msgs.add(dtxParas);
		LocalTxDbHelper.insert(dbRoute, xid, dtxParas);

		}catch(Exception e) {
            KdtxRequestContext.get().setCommitted(true);
            KdtxRequestContext.get().setFirst(true);
            throw e;
		}
	}

	/**
	 * 参数长度校验
	 */
	private void checkParamSize(String jsonParam) {
		// Byte length uses the platform default charset and is compared with
		// DtxConfig.getMaxParamSize.
		int size = jsonParam.getBytes().length;
		if (size > DtxConfig.getMaxParamSize()) {
			throw new RegisterDtxException(DtxErrorCodeConstants.MAX_PARAM_SIZE);
		}
	}

	
	public void register(final String cloudId, final String appId, final String serviceName) throws KDException {
        register(cloudId, appId, serviceName, null, null, "");
    }
	
	public void register(final String cloudId, final String appId, final String serviceName, final Param param) throws KDException {
        register(cloudId, appId, serviceName, param, null, "");
	}

	public void register(final String cloudId, final String appId, final String serviceName,final Param param, final String branchScenesCode) throws KDException {
		register(cloudId, appId, serviceName, param, branchScenesCode, "");
	}
	
	public void register(final String cloudId, final String appId, final String serviceName,final Param param, final String branchScenesCode, final String bizId) throws DtxSdkException {
        List<String> bizIds = null;
        // An empty or null bizId becomes a null list rather than a list holding an empty string.
        if (StringUtils.isNotEmpty(bizId)) {
            bizIds = new ArrayList<>(1);
            bizIds.add(bizId);
        }
		register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
	}


}
