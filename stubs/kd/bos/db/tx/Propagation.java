package kd.bos.db.tx;

/**
 * Stand-in for the platform's local transaction propagation: how a TXHandle was opened.
 */
public enum Propagation {
    REQUIRED,
    REQUIRES_NEW,
    NOT_SUPPORTED
}
