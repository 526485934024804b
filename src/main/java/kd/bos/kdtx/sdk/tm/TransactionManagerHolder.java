/*
 * Creates one KdtxTransactionManager lazily, on the first get(), using the holder-class idiom, so
 * JVM class initialization runs the creation once. If creation fails, the error is only logged and
 * INSTANCE stays null.
 */
package kd.bos.kdtx.sdk.tm;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.tm.impl.KdtxTransactionManager;

/**
 * @description: 事务管理器持有者
 */
public class TransactionManagerHolder
{

  private static class SingletonHolder
  {
    private static TransactionManager INSTANCE;

    static
    {
      try
      {
        INSTANCE = new KdtxTransactionManager();
      }
      catch (Throwable anyEx)
      {
        ExceptionLogger.warn(SingletonHolder.class, "KdtxMonitorLog create tx manager error", anyEx);
      }
    }
  }

  /**
   * 获取事务管理类
   * 
   * @return TransactionManager 事务管理类
   */
  public static TransactionManager get()
  {
    // After a failed creation every call throws KdtxException, because class initialization is not
    // repeated.
    if (SingletonHolder.INSTANCE != null)
    {
      return SingletonHolder.INSTANCE;
    }
    else
    {
      throw new KdtxException("TransactionManager is NOT ready!");
    }
  }
}
