package kd.sdk.module;

/**
 * Stand-in for the SDK's module marker interface.
 */
public interface Module {
}
