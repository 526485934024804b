package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: ids built from the clock, unique and increasing within
 * the JVM.
 */
public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    /**
     * The current time in milliseconds shifted left by 12 bits, raised past the last id when
     * several ids are asked for in the same millisecond.
     */
    public static long genLongId() {
        long now = System.currentTimeMillis() << 12;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }
}
