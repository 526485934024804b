/*
 * Callback that holds business work; its default implementation does nothing and returns null.
 */
package kd.bos.kdtx.sdk.api;

public interface BusinessServiceCallBack<T, V> {

    default T doBusiness(V v) {
        return null;
    }
}
