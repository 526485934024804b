/*
 * Serializable holder for extra settings sent with a branch call; it has one field, the serializer
 * class name, which is null until set.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * 分支调用的附加信息
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 2093567416930875522L;

    /**
     * 自定义序列化器类名（实现 KdtxSerializer），为空时使用 json
     */
    private String serializer;

    public Attachment() {
    }

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }
}
