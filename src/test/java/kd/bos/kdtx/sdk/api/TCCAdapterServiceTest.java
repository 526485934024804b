/*
 * Checks TCCServiceOnlyConfirm's saveData and loadData through a subclass, with the xid and branch
 * id set on KdtxRequestContext the way a branch call would have them. save and loadAs push the
 * xid, set the branch id and make the call. They pop the xid in finally, so a refused save still
 * leaves the context stack as it was. tearDown clears the branch id after each test.
 */
package kd.bos.kdtx.sdk.api;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.id.ID;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.exception.tcc.TCCSaveDataException;

public class TCCAdapterServiceTest {

    /** The data calls as a branch makes them, for the xid and branch id the request context holds. */
    static class Data extends TCCServiceOnlyConfirm {
        public DtxResponse confirm(Object param, Object lastReturn) {
            return null;
        }
    }

    private final Data data = new Data();
    private final String xid = "tcc6x" + ID.genLongId();

    /**
     * Taking both keys lets a test vary the xid and the branch separately. The tests expect null
     * when either one differs from what save used.
     */
    private Set<String> loadAs(String x, String branchId) {
        KdtxRequestContext.get().pushTx(x, 2);
        KdtxRequestContext.get().setBranchId(branchId);
        try {
            return data.loadData();
        } finally {
            KdtxRequestContext.popDealedTx(x);
        }
    }

    private void save(Set<String> set) {
        KdtxRequestContext.get().pushTx(xid, 2);
        KdtxRequestContext.get().setBranchId("b1");
        try {
            data.saveData(set);
        } finally {
            KdtxRequestContext.popDealedTx(xid);
        }
    }

    @After
    public void tearDown() {
        KdtxRequestContext.get().setBranchId(null);
    }

    @Test
    public void savedDataIsLoadedBackForItsXidAndBranchOnly() {
        Set<String> set = new HashSet<>(Arrays.asList("{\"id\":1}", "{\"id\":2}"));
        save(set);
        assertEquals(set, loadAs(xid, "b1"));
        assertNull(loadAs(xid, "b2"));
        // Appending "0" gives a different xid that starts with the saved one, and it finds
        // nothing.
        assertNull(loadAs(xid + "0", "b1"));
    }

    @Test
    public void saveDataRefusals() {
        // A single 501-character entry, an empty set and a set larger than getTCCSaveDataLimit are
        // each expected to be refused.
        char[] longText = new char[501];
        Arrays.fill(longText, 'x');
        Set<String> tooMany = new HashSet<>();
        // The <= bound runs limit + 1 times, so tooMany holds one entry more than the limit, for
        // example 101 entries for a limit of 100.
        for (int i = 0; i <= DtxConfig.getTCCSaveDataLimit(); i++) {
            tooMany.add("row" + i);
        }
        for (Set<String> refused : Arrays.asList(Collections.singleton(new String(longText)),
                Collections.<String>emptySet(), tooMany)) {
            try {
                save(refused);
                fail("refused: " + refused.size());
            } catch (TCCSaveDataException expected) {
            }
        }
        // After all three refusals nothing is stored for this xid and branch, so a refused save
        // writes nothing.
        assertNull(loadAs(xid, "b1"));
    }
}
