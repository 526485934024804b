/*
 * Minimal session lifecycle: begin, then either commit or rollback.
 */
package kd.bos.kdtx.sdk.session;

public interface Session {

    void begin() throws Exception;

    void commit();

    void rollback();
}
