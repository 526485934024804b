/*
 * Checks that starting the client register service copies the branch timeouts into the
 * ServiceFactory branch-dispatch system properties and registers the dispatch-service consumer. It
 * also checks that the commit timeout keeps in step with configuration set after start(). System
 * properties are global, so each test works on a snapshot that the @After method puts back.
 */
package kd.bos.kdtx.sdk.service;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.register.ServiceRegister;
import kd.bos.util.ConfigurationUtil;

public class KdtxClientRegisterServiceTest {

    private static final String PREFIX = "kd.bos.kdtx.sdk.service.ServiceFactory.branchDispatch.";

    /**
     * JUnit builds a new instance for each test, so this clone holds the properties as they were
     * before the test changed them.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @After
    public void restore() {
        System.setProperties(saved);
    }

    @Test
    public void startRegistersTheConsumerAndFollowsTheTimeouts() {
        // Cleared first so the assertions see only values written by start().
        for (String kind : new String[] {"prepare", "commit", "rollback"}) {
            System.clearProperty(PREFIX + kind + ".timeout");
        }
        System.setProperty(DtxConfig.BRANCH_PREPARE_TIMEOUT, "1500");
        // With no commit timeout set, start() has to fall back to DtxConfig's default.
        System.clearProperty(DtxConfig.BRANCH_COMMIT_TIMEOUT);

        new KdtxClientRegisterService().start();

        assertEquals("1500", System.getProperty(PREFIX + "prepare.timeout"));
        assertEquals(String.valueOf(DtxConfig.getBranchCommitTimeout()), System.getProperty(PREFIX + "commit.timeout"));
        assertEquals(String.valueOf(DtxConfig.getBranchRollbackTimeout()), System.getProperty(PREFIX + "rollback.timeout"));

        assertEquals(MServiceRegisterConfig.getTCCTxDispatchServiceConsumerConfig().toString(),
            ServiceRegister.getConsumerConfig(DtxTxDispatchService.class.getSimpleName()));

        // Set after start(), so the assertion below shows that later configuration changes still
        // reach the mapped property.
        ConfigurationUtil.set(DtxConfig.BRANCH_COMMIT_TIMEOUT, "4321");
        assertEquals("4321", System.getProperty(PREFIX + "commit.timeout"));
    }
}
