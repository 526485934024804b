package kd.bos.kdtx.common.util;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * json 工具。
 * <p>
 * serialization / deSerialization 写入类型信息（类全名），只凭字节即可还原原来的对象类型；
 * getParasStr / parseJson 是不带类型信息的普通 json，还原时由调用方给出类型。
 * 两者都按字段（含私有字段，不含 static 与 transient）读写，不经过 getter/setter，
 * 因此被还原的类需有无参构造器。
 */
public class JsonUtils {

    /**
     * Writes and reads type ids for every value, the root included.
     */
    private static final ObjectMapper TYPED_MAPPER = createMapper();

    /**
     * There is no default typing here, so the JSON carries no class names and the caller supplies
     * the type.
     */
    private static final ObjectMapper PLAIN_MAPPER = createMapper();

    static {
        // The type id is written as a property. Jackson writes values that cannot hold a property,
        // such as strings and numbers, as a [class, value] array.
        TYPED_MAPPER.activateDefaultTyping(LaissezFaireSubTypeValidator.instance,
                ObjectMapper.DefaultTyping.EVERYTHING, JsonTypeInfo.As.PROPERTY);
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Getters and setters are ignored: only fields are written and read, so a value a getter
        // computes is not written.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // An object with no fields is written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // JSON properties the class lacks are dropped silently, so data with extra fields can
        // still be read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * UTF-8 JSON bytes that carry the object's class; null gives the bytes of "null".
     */
    public static byte[] serialization(Object object) {
        try {
            // IOException covers Jackson's processing errors, and they leave here as an unchecked
            // KdtxException.
            return TYPED_MAPPER.writeValueAsBytes(object);
        } catch (IOException e) {
            throw new KdtxException("kdtx json serialization error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the object written by serialization, as an instance of its original class; null or
     * empty bytes give null.
     */
    public static Object deSerialization(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            // The class named in the bytes decides the type of the result, not the caller.
            return TYPED_MAPPER.readValue(bytes, Object.class);
        } catch (IOException e) {
            throw new KdtxException("kdtx json deSerialization error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads plain JSON (as written by getParasStr) into the given type; null or empty json gives
     * null.
     */
    public static <T> T parseJson(String json, Class<T> type) {
        // LocalTxDbHelper stores a missing text as "", and that reads back here as null.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return PLAIN_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KdtxException("kdtx json parse error: " + e.getMessage(), e);
        }
    }

    /**
     * Plain JSON of the object, without type ids; null gives "null".
     */
    public static String getParasStr(Object object) {
        try {
            return PLAIN_MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new KdtxException("kdtx json serialization error: " + e.getMessage(), e);
        }
    }
}
