package kd.bos.kdtx.common.service;

/**
 * 分支调度服务：按阶段调用分支服务的 doTry / doConfirm / doCancel
 */
public interface DtxBranchDispatchService {

    /**
     * @param appServiceFactory 分支所在应用的服务工厂类名
     * @param resourceName      分支服务名或实现类全名
     * @param paras             第一个元素为 BranchInvokerParam
     */
    void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception;

    /**
     * @return 分支 doConfirm 的返回结果
     */
    Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception;

    /**
     * Like prepare it returns nothing. Only commit passes back a branch result.
     */
    void rollback(String appServiceFactory, String resourceName, Object... paras) throws Exception;
}
