package kd.bos.kdtx.sdk.compensate;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;
import kd.bos.kdtx.sdk.param.BaseListTxLogParam;

/**
 * Description:补偿控制接口，sdk用户通过这个接口可以对补偿模块添加事务场景配置或删除事务场景配置等；
 */
public interface Compensate {
	
    /**
     * 手动管理通知
     */
    CompensateResponse manuallyRetry(List<Map<String, String>> txParams);

	/**
	 * 批量更改事务回滚超时时间
	 * @param params
	 */
	CompensateResponse prepareTimeoutRollback(List<String> params);

	/**
	 * 获取全局事务列表
	 *
	 * @param param
	 */
	Object listTxInfoDataSet(BaseListTxInfoParam param);

	/**
	 * 获取全局事务日志
	 *
	 * @param param
	 */
	Object listTxLog(BaseListTxLogParam param);

	/**
	 * 获取补偿场景模板
	 *
	 */
	List<BaseTxSceneInfo> queryTxSceneInfo();

	/**
	 * 新增/更新补偿场景模板
	 *
	 * @param txSceneInfo
	 */
	void insertOrUpdateTxSceneInfo(BaseTxSceneInfo txSceneInfo);

	/**
	 * 获取补偿场景模板详情
	 *
	 * @param id
	 */
	BaseTxSceneInfo getTxSceneInfoById(String id);

	/**
	 * 解锁业务单据
	 * 
	 * @param bizOrderId
	 */
	void unlockBusinessOrder(String bizOrderId);
	
}
