/*
 * Bundles what a dispatched branch method needs as input. That is the parameter as JSON text,
 * bytes or both, its type name, the previous phase's serialized result and an attachment. Every
 * field is reached through plain accessors, and nothing is converted here.
 */
package kd.bos.kdtx.common.dto;

import java.io.Serializable;

import kd.bos.kdtx.common.invoke.Attachment;

/**
 * 分支调用参数，作为 DtxBranchDispatchService 各方法的第一个参数
 */
public class BranchInvokerParam implements Serializable {

    private static final long serialVersionUID = -1470219935571820434L;

    /**
     * 参数类型（类全名）。非空时按 parasBytes（有字节时）或 paramStr 还原参数；
     * 为空时按附件中的序列化器（或 json）反序列化 parasBytes
     */
    private String paramType;

    /**
     * 参数的 json 串
     */
    private String paramStr;

    /**
     * The serialized parameter bytes. How they are decoded depends on paramType, as described on
     * that field.
     */
    private byte[] parasBytes;

    /**
     * 上一阶段的返回结果（JsonUtils.serialization 的字节），可为 null
     */
    private byte[] lastReturn;

    private Attachment attachment;

    public BranchInvokerParam() {
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParamStr() {
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    /**
     * The class has no setter for lastReturn, so code here can only read it.
     */
    public byte[] getLastReturn() {
        return lastReturn;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
