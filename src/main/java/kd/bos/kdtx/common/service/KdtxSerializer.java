/*
 * Contract for turning a branch's parameter object into bytes and back; deserialize must read what
 * serialize wrote, even on a fresh instance.
 */
package kd.bos.kdtx.common.service;

import java.io.IOException;

import kd.bos.kdtx.common.DtxParas;

/**
 * 分支参数的自定义序列化器。实现类需有公共无参构造器，每次使用时新建实例。
 */
public interface KdtxSerializer {

    /**
     * 序列化前调用，可根据分支参数调整数据
     */
    void preSerialize(Object data, DtxParas dtxParas);

    byte[] serialize(Object data) throws IOException;

    Object deserialize(byte[] bytes) throws IOException;
}
