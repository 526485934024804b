/*
 * Checks that ECServiceSwitch.isOpened follows a system property named by the tenant id plus
 * "_consistency": open when the property is unset, closed when it is "false". restore clears the
 * property after each test.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class ECServiceSwitchTest {

    private final String key = RequestContext.get().getTenantId() + "_consistency";

    @After
    public void restore() {
        System.clearProperty(key);
    }

    @Test
    public void openedUnlessTheTenantSwitchIsFalse() {
        System.clearProperty(key);
        assertTrue(ECServiceSwitch.isOpened());
        System.setProperty(key, "false");
        assertFalse(ECServiceSwitch.isOpened());
    }
}
