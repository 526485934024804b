/*
 * Asks the distributed-transaction dispatch service which unfinished transactions involve the
 * given business ids, and returns the business ids those transactions hold. The service is found
 * through ServiceLookup by the transaction app's id. Each query method rejects a null or empty id
 * list with a RuntimeException before any remote call. loadUnfinishedTx merges the ids into one
 * set, while loadUnfinishedTxBusinessInfo groups them by business type; the getLocked methods only
 * delegate to these.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 此工具类用于  数据状态检测工具
 *
 */

@SdkPublic
public class TxCheckUtil {

    /**
     * 根据业务类型与业务单号， 获取当前 未完成的 事务所关联的业务单号。
     * @param businessType
     * @param businessIds
     * @return 未完成事务中的业务号
     */
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds){
        // The id list is checked before the type, so when both are invalid the message names
        // businessIds.
        if(businessIds==null || businessIds.isEmpty()){
            throw new RuntimeException("param businessIds can not be null or empty");
        }
        if(StringUtils.isEmpty(businessType)){
            throw new RuntimeException("param businessType can not be null or empty");
        }
        // The service is looked up again on every call; nothing is cached here.
        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        List<TxBusinessInfo> businessInfos = dtxTxDispatchService.queryTxBusinessInfo(businessType, businessIds);
        Set<String> businessIdSet = new HashSet<>();
        // A null or empty reply yields an empty list, not null.
        if(businessInfos!=null && businessInfos.size()>0){
            for(TxBusinessInfo businessInfo: businessInfos){
                List<String> tempBiz = businessInfo.getBusinessIds();
                if(tempBiz!=null){
                    businessIdSet.addAll(tempBiz);
                }
            }
        }

        // Merging through a HashSet drops duplicates across entries and keeps no order; entries
        // holding [a,b] and [b,c] give a, b and c in any order.
        return new ArrayList<>(businessIdSet);
    }


    /**
     *
     * 传入业务单号， 查询与业务有关的未完成事务 所关联的业务单号
     * @param businessIds 业务单号
     * @return  未完成事务中的业务单号
     */
    public static List<String> loadUnfinishedTx(List<String> businessIds){

        if(businessIds==null || businessIds.isEmpty()){
            throw new RuntimeException("param businessIds can not be null or empty");
        }
        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        // An empty string is passed as the business type here, whereas the two-argument overload
        // refuses an empty type.
        List<TxBusinessInfo> txBusinessInfos = dtxTxDispatchService.queryTxBusinessInfo("", businessIds);
        Set<String> businessIdSet = new HashSet<>();
        if(txBusinessInfos!=null && txBusinessInfos.size()>0){
            for(TxBusinessInfo businessInfo: txBusinessInfos){
                List<String> tempBiz = businessInfo.getBusinessIds();
                if(tempBiz!=null){
                    businessIdSet.addAll(tempBiz);
                }
            }
        }

        return new ArrayList<>(businessIdSet);
    }



    /**
     * 根据业务单号，查询其关联的 所有业务  ，按业务类型 分类
     * @param businessIds
     * @return
     */
    public static Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> businessIds){

        if(businessIds==null || businessIds.isEmpty()){
            throw new RuntimeException("param businessIds can not be null or empty");
        }
        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        List<TxBusinessInfo> txBusinessInfos = dtxTxDispatchService.queryTxBusinessInfo("", businessIds);
        Map<String, List<String>> typeBusinessIds = new HashMap<>();
        if(txBusinessInfos!=null && txBusinessInfos.size()>0){
            for(TxBusinessInfo businessInfo: txBusinessInfos){
                List<String> tempBiz = businessInfo.getBusinessIds();
                String type = businessInfo.getFbusinessType();
                // computeIfAbsent runs before the null check, so a type whose entries all have
                // null id lists still appears in the map, mapped to an empty list.
                List<String> tempIds = typeBusinessIds.computeIfAbsent(type, k -> new ArrayList<>());
                // An entry with a null id list adds no ids, as in the methods above.
                if(tempBiz!=null){
                    tempIds.addAll(tempBiz);
                }
            }
        }

        // Unlike loadUnfinishedTx, ids are kept in a list per type without de-duplication, so
        // entries (T,[a,b]) and (T,[b]) give T mapped to [a,b,b].
        return typeBusinessIds;
    }




    /**
     *根据业务类型与业务单号， 获取当前 未完成的 事务所关联的业务单号
     * 与 loadUnfinishedTx(String businessType, List<String> businessIds)功能等同
     * @param businessType
     * @param businessIds
     * @return
     */
    public  static List<String> getLocked(String businessType, List<String> businessIds){
        // Same argument checks and same merged, de-duplicated result as the two-argument
        // loadUnfinishedTx.
        return loadUnfinishedTx( businessType,  businessIds);
    }

    /**
     * 获取被加锁的业务号
     * 与loadUnfinishedTx(List<String> businessIds)功能等同
     * @param businessIds
     * @return
     */
    public  static List<String> getLocked(List<String> businessIds){
        // Passes the ids to the one-argument loadUnfinishedTx, which queries with an empty
        // business type.
        return loadUnfinishedTx(businessIds);
    }

    /**
     * 根据业务单号，查询其关联的 所有业务  ，按业务类型 分类
     * 与 loadUnfinishedTxBusinessInfo(List<String> businessIds)功能等同。
     * @param businessIds
     * @return
     */
    public static Map<String, List<String>> getLockedMap(List<String> businessIds){
        return loadUnfinishedTxBusinessInfo(businessIds);
    }



    /***
     * 查找Service
     * @param appId
     * @return
     */
    private static DtxTxDispatchService serviceLookup(String appId) {
        // The app id is first mapped to the app id that hosts the service, and
        // DtxTxDispatchService is then looked up under that mapped id.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
    }

}
