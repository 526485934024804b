package kd.bos.db.tx;

/**
 * Stand-in for the platform's local transaction listener: told once the transaction has been
 * committed or rolled back.
 */
public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
