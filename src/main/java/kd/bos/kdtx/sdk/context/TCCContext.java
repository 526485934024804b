/*
 * Keeps the current TCCSession per thread in a static ThreadLocal map that is separate from
 * DtxContext's map. getTCCSession returns null until setTCCSession runs on that thread, and again
 * after remove clears it.
 */
package kd.bos.kdtx.sdk.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

/**
 * tcc 业务参数上下文
 */
public class TCCContext {

    private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(()->new HashMap<>());

    private static final String TCC_SESSION = "tcc_session";

    public static TCCSession getTCCSession() {
        return (TCCSession) threadLocal.get().get(TCC_SESSION);
    }

    public static void setTCCSession(TCCSession tccSession) {
        threadLocal.get().put(TCC_SESSION, tccSession);
    }

    public static void remove() {
        threadLocal.remove();
    }

}
