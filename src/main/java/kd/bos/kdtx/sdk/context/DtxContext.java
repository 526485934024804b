/*
 * Holds per-thread distributed transaction state (the current Session, an error flag and an error
 * message) in a static ThreadLocal map keyed by three private string constants. Every accessor is
 * static and acts only on the calling thread's map, so values set on one thread are invisible to
 * others. remove discards the whole map, and the next access on that thread starts with a fresh
 * empty HashMap.
 */
package kd.bos.kdtx.sdk.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.sdk.session.Session;
import kd.sdk.annotation.SdkPublic;

/**
 * dtx 上下文
 */
@SdkPublic
public class DtxContext {

    private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(()->new HashMap<>());

    private static final String DTX_SESSION = "dtx_session";
    private static final String HAS_ERROR = "has_error";
    private static final String ERROR_MESSAGE = "error_message";

    public static Session getDtxSession() {
        return (Session) threadLocal.get().get(DTX_SESSION);
    }

    public static void setDtxSession(Session session) {
        threadLocal.get().put(DTX_SESSION, session);
    }

    public static boolean isError() {
        Object error = threadLocal.get().get(HAS_ERROR);
        // An unset flag reads as false, which avoids a null unboxing error.
        return error == null ? false : (boolean) error;
    }

    public static void setError(boolean error) {
        threadLocal.get().put(HAS_ERROR, error);
    }

    public static String getErrorMessage() {
        return (String) threadLocal.get().get(ERROR_MESSAGE);
    }

    public static void setErrorMessage(String errorMessage) {
        threadLocal.get().put(ERROR_MESSAGE, errorMessage);
    }

    public static void remove() {
        threadLocal.remove();
    }

}
