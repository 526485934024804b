package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * Implemented by a branch service (a BaseECService) whose work must run at most once per key: it
 * tells, for the call's parameters, where the key is kept and what the key is.
 */
public interface IdempotentService {

    /**
     * Must return non-null properties with a route and a non-empty key, or IdempotentServiceHelper
     * throws.
     */
    IdempotentProperties getIdempotentProperties(Object param, Object lastReturn);
}
