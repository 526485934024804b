/*
 * Sets up the client side of the distributed transaction SDK when the service starts. start first
 * registers an RPC consumer for DtxTxDispatchService. It then copies the branch prepare, commit
 * and rollback timeouts from DtxConfig into JVM system properties and keeps them current through
 * configuration-change listeners. Each private registration helper builds an
 * MServiceRegisterConfig and hands its string form to ServiceRegister.
 */
package kd.bos.kdtx.sdk.service;

import kd.bos.framework.lifecycle.Service;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.service.impl.KdtxBranchDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;
import kd.bos.util.ConfigurationUtil;

public class KdtxClientRegisterService implements Service {

    @Override
    public String getName() {
        return KdtxClientRegisterService.class.getSimpleName();
    }

    @Override
    public void start() {
        // The consumer is registered before any timeout property is written, so an exception from
        // registration leaves all three properties and their listeners unset.
        registerTCCTxConsumer();
        String branchPrepareTimeout = "kd.bos.kdtx.sdk.service.ServiceFactory.branchDispatch.prepare.timeout";
        String branchCommitTimeout = "kd.bos.kdtx.sdk.service.ServiceFactory.branchDispatch.commit.timeout";
        String branchRollbackTimeout = "kd.bos.kdtx.sdk.service.ServiceFactory.branchDispatch.rollback.timeout";

        System.setProperty(branchPrepareTimeout, String.valueOf(DtxConfig.getBranchPrepareTimeout()));
        System.setProperty(branchCommitTimeout, String.valueOf(DtxConfig.getBranchCommitTimeout()));
        System.setProperty(branchRollbackTimeout, String.valueOf(DtxConfig.getBranchRollbackTimeout()));

        // Each listener rewrites only its own property with String.valueOf of the new value, so a
        // null new value is stored as the text "null".
        ConfigurationUtil.observeChange("kdtx.branchPrepare.timeout", (key, newValue) -> {
            System.setProperty(branchPrepareTimeout, String.valueOf(newValue));
        });
        ConfigurationUtil.observeChange("kdtx.branchCommit.timeout", (key, newValue) -> {
            System.setProperty(branchCommitTimeout, String.valueOf(newValue));
        });
        ConfigurationUtil.observeChange("kdtx.branchRollback.timeout", (key, newValue) -> {
            System.setProperty(branchRollbackTimeout, String.valueOf(newValue));
        });
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }

    private void registerRpc() {
        registerTCCTxConsumer();
    }

    /**
     * Registers under the simple name DtxTxDispatchService, with the consumer settings serialized
     * through MServiceRegisterConfig.toString.
     */
    private void registerTCCTxConsumer() {
        MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getTCCTxDispatchServiceConsumerConfig();
        // 客户端提供相应的消费者
        ServiceRegister.registerConsumer(DtxTxDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
    }

    /**
     * Publishes KdtxBranchDispatchServiceImpl as the provider of DtxBranchDispatchService. The
     * timeout and retry values from DtxConfig are set as strings before toString is taken, so they
     * are part of the registered config.
     */
    private void registerTCCBranchService() {
        MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getMServiceServiceConfig(
                DtxBranchDispatchService.class.getName(),
                KdtxBranchDispatchServiceImpl.class.getName());
        mServiceRegisterConfig.setServiceTimeout(Integer.toString(DtxConfig.getBranchDispatchServiceTimeout()));
        mServiceRegisterConfig.setServiceRetries(Integer.toString(DtxConfig.getBranchDispatchServiceRetries()));
        ServiceRegister.registerService(DtxBranchDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
    }

}
