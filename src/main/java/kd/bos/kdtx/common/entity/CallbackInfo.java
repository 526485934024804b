/*
 * Names a DTXCallback implementation and the app that holds it, and flags whether that class is
 * inner, as a serializable bean with plain accessors.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * 全局事务结束后的回调信息
 */
public class CallbackInfo implements Serializable {

    private static final long serialVersionUID = 8101523906710105361L;

    /**
     * 回调所在应用
     */
    private String appId;

    /**
     * DTXCallback 实现类全名
     */
    private String className;

    /**
     * 是否内部类（匿名或嵌套）
     */
    private boolean innerClass;

    public CallbackInfo() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Stored as given. Nothing here checks that the name resolves to a loadable class.
     */
    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isInnerClass() {
        return innerClass;
    }

    public void setInnerClass(boolean innerClass) {
        this.innerClass = innerClass;
    }
}
