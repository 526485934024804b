package kd.bos.kdtx.common.idemponent.properties;

/**
 * What a call does when another call with the same key is still running.
 */
public enum ConcurrentPolicy {
    /**
     * Waits for the running call and returns its result.
     */
    WAIT_RESULT,
    /**
     * Fails at once; a later retry gets the stored result.
     */
    THROW_EXCEPTION
}
