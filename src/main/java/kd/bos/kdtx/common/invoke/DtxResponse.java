package kd.bos.kdtx.common.invoke;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import kd.bos.kdtx.common.util.JsonUtils;

/**
 * 分支提交的响应结果，业务可继承此类携带数据（需有无参构造器）
 */
public class DtxResponse implements Serializable {

    private static final long serialVersionUID = -6428837720386142049L;

    public DtxResponse() {
    }

    /**
     * The JSON of JsonUtils.serialization(this) as text: it carries the class name, so
     * JsonUtils.deSerialization(toJsonString().getBytes(UTF_8)) gives back an object of the same
     * class.
     */
    public String toJsonString() {
        // UTF-8 must also be used to turn the text back into bytes, or non-ASCII text in the JSON
        // is corrupted.
        return new String(JsonUtils.serialization(this), StandardCharsets.UTF_8);
    }
}
