package kd.bos.kdtx.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;
import kd.bos.util.ConfigurationUtil;

public class KdtxClientRegisterServiceTest {

    private static final String PREFIX = "kd.bos.kdtx.sdk.service.ServiceFactory.branchDispatch.";

    private final Map<String, String> saved = new HashMap<>();

    private void setProperty(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @After
    public void restore() {
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Test
    public void startRegistersTheConsumerAndFollowsTheTimeouts() {
        for (String kind : new String[] {"prepare", "commit", "rollback"}) {
            setProperty(PREFIX + kind + ".timeout", null);
        }
        setProperty(DtxConfig.BRANCH_PREPARE_TIMEOUT, "1500");
        setProperty(DtxConfig.BRANCH_COMMIT_TIMEOUT, null);

        new KdtxClientRegisterService().start();

        assertEquals("1500", System.getProperty(PREFIX + "prepare.timeout"));
        assertEquals(String.valueOf(DtxConfig.getBranchCommitTimeout()), System.getProperty(PREFIX + "commit.timeout"));
        assertEquals(String.valueOf(DtxConfig.getBranchRollbackTimeout()), System.getProperty(PREFIX + "rollback.timeout"));

        assertEquals(MServiceRegisterConfig.getTCCTxDispatchServiceConsumerConfig().toString(),
            ServiceRegister.getConsumerConfig(DtxTxDispatchService.class.getSimpleName()));
        assertNotNull(ServiceLookup.lookup(DtxTxDispatchService.class,
            ServiceLookup.getServiceAppId(AppInfo.APP_ID.getName())));

        ConfigurationUtil.set(DtxConfig.BRANCH_COMMIT_TIMEOUT, "4321");
        assertEquals("4321", System.getProperty(PREFIX + "commit.timeout"));
    }
}
