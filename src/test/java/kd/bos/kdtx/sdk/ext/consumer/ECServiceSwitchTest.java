package kd.bos.kdtx.sdk.ext.consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class ECServiceSwitchTest {

    private final String key = RequestContext.get().getTenantId() + "_consistency";

    private final String saved = System.getProperty(key);

    @After
    public void restore() {
        if (saved == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, saved);
        }
    }

    @Test
    public void openedUnlessTheTenantSwitchIsFalse() {
        System.clearProperty(key);
        assertTrue(ECServiceSwitch.isOpened());
        System.setProperty(key, "true");
        assertTrue(ECServiceSwitch.isOpened());
        System.setProperty(key, "false");
        assertFalse(ECServiceSwitch.isOpened());
    }
}
