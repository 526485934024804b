/*
 * Buffers compensation messages per xid in a static map, persists each one to a local table, and
 * runs the begin, commit and rollback actions from SimpleActionFactory around the local database
 * transaction. register checks the local transaction and route, begins a distributed transaction
 * in a new database transaction when no xid is held, and on the first registration per xid
 * installs a commit listener that runs TX_COMMIT or TX_ROLLBACK in a fresh transaction and then
 * clears that xid's cache entries. A static AtomicLong tracks cached message bytes across all
 * sessions; once it reaches the configured limit, limitCache frees the in-memory content of
 * already persisted messages for every xid. The callbacks reset the instance xid to null, so the
 * next register starts a new distributed transaction.
 */
package kd.bos.kdtx.sdk.session.simpleec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.service.KdtxSerializer;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.sdk.service.SimpleActionFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.util.StringUtils;

public class SimpleECSession {

    private DtxType dtxType;
    private String scenesCode;
    private DBRoute dbRoute;
    private String serializer;
    private String xid;
    /**
     * 当前缓存消息的总内存大小，超过 kdtx.message.maxCache.size（默认50M）时，
     * 清除已持久化消息的对象内存
     */
    private static AtomicLong totalSize = new AtomicLong(0);
    /***
     * 按xid缓存本地事务中注册的补偿消息，事务提交或回滚后清除
     */
    private static Map<String, List<DtxParas>> batchMsg = new ConcurrentHashMap<>();
    /**
     * Maps the local database transaction id to its xid; the entry is added at the first
     * registration and removed in both callbacks.
     */
    public static Map<Long,String> dBTxIdXidCache = new ConcurrentHashMap<>();
    /**
     * An empty serializer name means params are serialized as JSON.
     */
    public SimpleECSession(String scenesCode) {
        this.serializer = "";
        this.dtxType = DtxType.SIMPLEEC;
        this.scenesCode = scenesCode;
    }


    public SimpleECSession(String scenesCode,String serializer) {
        this.serializer = "";
        this.dtxType = DtxType.SIMPLEEC;
        this.scenesCode = scenesCode;
        // Throws KdtxException if the class is missing or does not implement KdtxSerializer; an
        // empty name keeps JSON.
        setSerializer(serializer);
    }

    public void register(final String cloudId, final String appId, final String serviceName, final Object param,final List<String> bizIds) throws RegisterDtxException {

    	check(cloudId, appId, serviceName);

        final Map<String,Object> dto = new HashMap<>();
        dto.put("sceneCode", this.scenesCode);
        dto.put("serializer", this.serializer);
        // dbRoute was just resolved by check, so the begin action receives the route actually
        // written to.
        dto.put("routeKey", dbRoute);
        doBegin(dto);
        if (StringUtils.isEmpty(xid)) {
        	throw new RegisterDtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        
        // Added only after doBegin, since the xid exists only once the begin action has run.
        dto.put("xid", this.getXid());
        
        final String bizId = ECSession.covert2Str(bizIds);

        final DtxParas dtxParas = new DtxParas();
        dtxParas.setXid(this.xid);
        dtxParas.setCloudId(cloudId);
        dtxParas.setAppId(appId);
        dtxParas.setResource(serviceName);
        dtxParas.setParamType("");
        dtxParas.setParam("");

        dtxParas.setBizId(bizId);
        dtxParas.setSceneCode(getScenesCode());
        dtxParas.setBranchCode("");
        dtxParas.setTxType(getDtxType().getCode() + "");
        List<DtxParas> msgs = batchMsg.get(xid);
        // Only the first registration for an xid installs the commit listener, so the callbacks
        // run once per xid, not once per message.
        if (msgs==null || msgs.size()==0) {
        	//第一次注册
	        List<DtxParas> list = new ArrayList<>();
			dtxParas.setSeq(0);//第一个
			list.add(dtxParas);
			batchMsg.put(xid,list);
			// Captured now because the callbacks run after the transaction context is gone and
			// must still remove this mapping.
			Long dbTxId = TX.__getTXContext().id();
			dBTxIdXidCache.put(dbTxId,xid);
			TX.addCommitListener(new CommitListener() {
				@Override
				public void onCommitted() {
					// Measured before the action and before removal, so the finally block can
					// subtract exactly what this xid added to totalSize.
					long txMessageTotalSize = calculateTxMessageSize(batchMsg.get(xid));
					// A new transaction is required because the callback runs after the original
					// transaction has already ended.
					try (TXHandle x = TX.requiresNew()) {
						try {
							SimpleActionFactory.getActionInstance(ActionType.TX_COMMIT).handle(dto, batchMsg.get(xid));
						} catch (Exception e) {
							// Failures are logged and not rethrown, so cleanup below always runs
							// and the committed business transaction is not disturbed.
							ExceptionLogger.error(SimpleECSession.class, "kdtx Simple commit error,will retry in background", e);
						} finally {
							batchMsg.remove(xid);
							dBTxIdXidCache.remove(dbTxId);
							totalSize.addAndGet(-txMessageTotalSize);
							setXid(null);
						}
					}
				}

				@Override
				public void onRollbacked() {
					long txMessageTotalSize = calculateTxMessageSize(batchMsg.get(xid));
					try (TXHandle x = TX.requiresNew()) {
						try {
							// Rollback passes no messages; the action works from the dto, which
							// carries the xid.
							SimpleActionFactory.getActionInstance(ActionType.TX_ROLLBACK).handle(dto, null);
						} catch (Exception e) {
							ExceptionLogger.error(SimpleECSession.class, "kdtx rollback error,will retry in background", e);
						} finally {
							batchMsg.remove(xid);
							dBTxIdXidCache.remove(dbTxId);
							totalSize.addAndGet(-txMessageTotalSize);
							setXid(null);
						}
					}
				}
			});
        } else {
        	dtxParas.setSeq(msgs.size());//第N个
			msgs.add(dtxParas);
        }
        // Serialized after the entry is listed, and preSerialize of a custom serializer may still
        // adjust dtxParas.
        dtxParas.setParasBytes(serialize(param, dtxParas));
        //本地表持久化
        LocalTxDbHelper.insert(dbRoute,xid,dtxParas);
        // Marked persistent only after the insert succeeds, so limitCache never frees a message
        // that is not yet stored.
        dtxParas.setPersistence(true);
        // Every registration adds its message length to the shared total, which the callbacks
        // subtract again.
        limitCache(dtxParas.getMessageLength());
    }

    /**
     * 只清除对象内存(params),保留message内存情况
     * @param paramsLength 需要持久化的Params的内存长度
     */
    private void limitCache(long paramsLength) {
        long currentSize = totalSize.addAndGet(paramsLength);
        // The limit comes from the system property, defaulting to 1024*1024*50 = 52,428,800 bytes;
        // e.g. a total of 52,430,000 triggers clearing.
        if (currentSize >= Long.getLong("kdtx.message.maxCache.size",1024*1024*50)) {
            // Clearing sweeps every xid's list, not only the current one, because the total is
            // shared.
            for (Map.Entry<String, List<DtxParas>> entry : batchMsg.entrySet()) {
                // Another xid's list is read from a copy, since its own thread may add or remove
                // messages meanwhile; a slot emptied by such a removal reads as null.
                for (DtxParas dtxParas:
                     entry.getValue().toArray(new DtxParas[0])) {
                    // Messages already cleared or not yet persisted are skipped, so each persisted
                    // message is cleared at most once.
                    if (dtxParas != null && !dtxParas.isCacheCleared() && dtxParas.isPersistence()) {
                        dtxParas.messageCacheLimitClear();
                    }
                }
            }
        }
    }

    /**
     * 计算当前message占用的内存大小
     */
    private long calculateTxMessageSize(List<DtxParas> dtxParas) {
        // Sums getMessageLength over the xid's list; the result is what register added to
        // totalSize for that xid.
        long total = 0;
        for (DtxParas message :
                dtxParas) {
            total += message.getMessageLength();
        }
        return total;
    }
    
    private void doBegin(Map<String,Object> dto) {
        // With an xid already held, repeated registrations in the same transaction reuse it and
        // skip table setup and the begin action.
        if (StringUtils.isEmpty(this.xid)) {
        	DBRoute dbRoute = (DBRoute)dto.get("routeKey");
            try {
                // The local message table for this transaction type is prepared on the route
                // before the begin action needs it.
                TableInitConfig.initLocalTable(this.dtxType.getCode(), dbRoute);
            } catch (Exception e) {
                throw new RegisterDtxException("Table Init fail", e);
            }
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    String xid = (String)SimpleActionFactory.getActionInstance(ActionType.TX_BEGIN).handle(dto, null);
                    setXid(xid);
                } catch (Exception e) {
                    // The new transaction is marked for rollback so a failed begin writes nothing
                    // before the exception propagates.
                    txHandle.markRollback();
                    throw new RegisterDtxException("Simple doBegin fail",e);
                }
            }
        }
    }

    private byte[] serialize(Object param, DtxParas dtxParas) {
        if (StringUtils.isNotEmpty(this.serializer)) {
            try {
                // A new serializer instance is created by reflection on every call.
                KdtxSerializer serializer = (KdtxSerializer) Class.forName(this.serializer).newInstance();
                serializer.preSerialize(param, dtxParas);
                return serializer.serialize(param);
            } catch (Exception e) {
                throw new KdtxException("serialization error", e);
            }
        } else {
            return JsonUtils.serialization(param);
        }
    }

    private void check(String cloudId, String appId, String serviceName) {
		if (!TX.inTX()) {
			ExceptionLogger.error(SimpleECSession.class, "local tx has not begin.");
			throw new RegisterDtxException(DtxErrorCodeConstants.LOCAL_TX_EMPTY);
		}
		
		// Same route choice as in ECSession: the current transaction's written route, else the
		// route kept on this session, else empty.
		String writtenRouteKey = (TX.getWrittenRouteKey() != null) ? TX.getWrittenRouteKey() : (dbRoute == null) ? "" : dbRoute.getRouteKey();
		if (StringUtils.isEmpty(writtenRouteKey)) {
			ExceptionLogger.error(SimpleECSession.class, "dbRoute is empty, pls write the business DB first");
			throw new RegisterDtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY);
		}
		// Stored on the instance so later registrations and the begin action use it.
		dbRoute = DBRoute.of(writtenRouteKey);
		
		if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(serviceName)) {
			throw new RegisterDtxException(DtxErrorCodeConstants.CLOUDID_OR_APPID_EMPTY);
		}
    	
    }

    private String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    private DtxType getDtxType() {
        return this.dtxType;
    }

    public String getSerializer() {
        return serializer;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    private void setSerializer(String serializer) {
        if (StringUtils.isNotEmpty(serializer)) {
            try {
                Class c = Class.forName(serializer);
                // Only classes implementing KdtxSerializer are accepted; the name is stored only
                // after this check passes.
                if (!KdtxSerializer.class.isAssignableFrom(c)) {
                    throw new KdtxException("pls make [" + serializer + "] implements KdtxSerializer");
                }
                this.serializer = serializer;
            } catch (ClassNotFoundException e) {
                throw new KdtxException("serializer class not found", e);
            }
        }
    }

    public String getXid() {
        return xid;
    }

    /**
     * Private because only doBegin and the commit and rollback callbacks change the xid.
     */
    private void setXid(String xid) {
        this.xid = xid;
    }
}
