package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;

/**
 * 事务服务应用提供的查询与补偿服务
 */
public interface DtxTxDispatchService {

    /**
     * 查询全局事务的动作日志
     */
    List<TxLogInfo> listTxLog(ListTxLogParam param);

    /**
     * 手工重试：每个元素含 xid、seq（"-1" 表示全部分支）与 sync（"true"/"false"）
     */
    CompensateResponse manuallyRetry(List<Map<String, String>> txParams);

    /**
     * 查询与业务ID相关的全局事务的分支执行情况，key 为 xid
     */
    Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId);

    /**
     * 查询未完成事务关联的业务信息；businessType 为空时只按业务ID查询
     */
    List<TxBusinessInfo> queryTxBusinessInfo(String businessType, List<String> businessIds);
}
