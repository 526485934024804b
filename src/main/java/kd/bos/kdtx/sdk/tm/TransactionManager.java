package kd.bos.kdtx.sdk.tm;

import kd.bos.kdtx.common.DtxParas;

/**
 * @description: 事务管理器
 */
public interface TransactionManager
{

  /**
   * 开启全局事务
   * 
   * @throws Exception 抛出异常
   */
  void begin() throws Exception;

  /**
   * 分支注册
   * 
   * @param dtxParas 请求参数
   * @throws Exception 抛出异常
   */
  void branchRegister(DtxParas dtxParas) throws Exception;

  /**
   * 分支try
   * 
   * @param dtxParas 请求参数
   * @throws Exception 抛出异常
   */
  void branchTry(DtxParas dtxParas) throws Exception;

  /**
   * 分支注册,级联分支
   * 
   * @param dtxParas 请求参数
   * @throws Exception 抛出异常
   */
  void registerCascadeBranch(DtxParas dtxParas) throws Exception;

  /**
   * 全局提交
   * 
   * @throws Exception 抛出异常
   */
  void txCommit() throws Exception;

  /**
   * 全局回滚
   * 
   * @throws Exception 抛出异常
   */
  void txRollback() throws Exception;

  /**
   * 写入业务信息
   *
   * @throws Exception 抛出异常
   */
  void setBusinessInfo() throws Exception;

}
