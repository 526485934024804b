package kd.bos.framework.lifecycle;

/**
 * Stand-in for the platform's lifecycle service that the host starts and stops.
 */
public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
