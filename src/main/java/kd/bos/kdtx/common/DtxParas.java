/*
 * Carries one branch's data between registration, publishing and commit. Jackson skips unknown
 * JSON properties when it reads this class. Besides identity fields (xid, seq, branchId, parent
 * and cascade links), it holds the parameter as a JSON string and as bytes. It also keeps flags
 * for whether the branch has been persisted and whether that payload has been dropped from memory.
 * messageCacheLimitClear and getMessageLength share cacheCleared and clearedMessageLength under
 * the instance lock, so the size they report stays the same across a clear. Because
 * getMessageLength is JsonIgnore, the size is never written out as a JSON property.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.kdtx.common.invoke.Attachment;

/**
 * 分支事务参数：注册、发布和提交分支时在各环节间传递
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DtxParas implements Serializable {

    private static final long serialVersionUID = -3158012398813624507L;

    /**
     * 全局事务ID
     */
    private String xid;

    /**
     * 分支在全局事务中的序号；清理缓存后仍保留，用于从本地事务日志恢复参数
     */
    private long seq;

    private String cloudId;

    private String appId;

    /**
     * 分支服务名，含"."时为实现类全名
     */
    private String resource;

    /**
     * 业务ID，多个以逗号分隔
     */
    private String bizId;

    /**
     * 参数类型（类全名）；为空时按 parasBytes 反序列化
     */
    private String paramType;

    /**
     * 参数的 json 串
     */
    private String param;

    /**
     * 参数序列化后的字节
     */
    private byte[] parasBytes;

    /**
     * 事务场景编码
     */
    private String sceneCode;

    /**
     * 分支场景编码
     */
    private String branchCode;

    /**
     * 事务类型，DtxType 的编码文本
     */
    private String txType;

    private String branchId;

    /**
     * 级联调用时的父分支ID
     */
    private String parentBranchId;

    /**
     * 级联序号，非级联分支为 null
     */
    private Long cascadeSeq;

    /**
     * 同一批提交的分支总数
     */
    private int totalBranch;

    private Attachment attachment;

    /**
     * 是否已写入本地事务表
     */
    private boolean persistence;

    /**
     * 参数内存是否已被清理
     */
    private boolean cacheCleared;

    /**
     * Payload size recorded when the cache was cleared, so the size reported stays the same
     * before and after the clear.
     */
    private long clearedMessageLength;

    /**
     * Jackson builds instances through this no-arg constructor.
     */
    public DtxParas() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public Long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(Long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }

    public int getTotalBranch() {
        return totalBranch;
    }

    public void setTotalBranch(int totalBranch) {
        this.totalBranch = totalBranch;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public boolean isCacheCleared() {
        return cacheCleared;
    }

    /**
     * 释放参数占用的内存（param 与 parasBytes），其余字段保留；
     * 提交时再按 xid 与 seq 从本地事务日志恢复。重复调用不做任何事。
     */
    public synchronized void messageCacheLimitClear() {
        // Without this check, a repeat call would overwrite clearedMessageLength with 0, because
        // param and parasBytes are already null by then.
        if (cacheCleared) {
            return;
        }
        // The size is taken while both payload fields are still set. For example, 100 bytes plus a
        // 40-character param records 180.
        this.clearedMessageLength = payloadLength();
        this.param = null;
        this.parasBytes = null;
        this.cacheCleared = true;
    }

    /**
     * 参数占用的内存大小（字节）：parasBytes 长度加 param 的字符数的两倍。
     * 清理后仍返回清理前的大小，使缓存总量的加减一致。
     */
    @JsonIgnore
    public synchronized long getMessageLength() {
        // After a clear the live fields are null, so the stored size is returned instead of a
        // recomputed 0.
        if (cacheCleared) {
            return clearedMessageLength;
        }
        return payloadLength();
    }

    /**
     * Each byte of parasBytes counts once and each char of param counts twice. Null fields add
     * nothing, so an object with neither gives 0. For example, 10 bytes plus "abc" gives 10 + 6 =
     * 16.
     */
    private long payloadLength() {
        long length = 0;
        if (parasBytes != null) {
            length += parasBytes.length;
        }
        if (param != null) {
            // The 2L makes this multiplication long arithmetic, so a very long string cannot
            // overflow int.
            length += 2L * param.length();
        }
        return length;
    }
}
