/*
 * Carries the data needed to register a transaction branch: service name, cloud id, app id, a
 * Param payload and a business id. Instances are made through the nested BranchParamBuilder, whose
 * fluent setters each return the builder so calls can chain. build passes the builder to the
 * private constructor, which copies the five fields into a new BranchParam. The result stays
 * mutable through its public setters, and both classes implement Serializable.
 */
package kd.bos.kdtx.sdk.entity;

import java.io.Serializable;

import kd.bos.kdtx.common.Param;

/**
 * 分支事务注册参数
 */
public class BranchParam implements Serializable {

    /**
     * A fixed id keeps serialized instances compatible across recompiles as long as the fields
     * still match.
     */
    private static final long serialVersionUID = -8995502581900686685L;

    private String serviceName;
    private String cloudId;
    private String appId;
    private Param param;
    private String bizId;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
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

    public Param getParam() {
        return param;
    }

    public void setParam(Param param) {
        this.param = param;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    /**
     * Private, so the builder is the only way to create an instance; builder fields that were
     * never set arrive here as null.
     */
    private BranchParam(BranchParamBuilder builder) {
        this.appId = builder.appId;
        this.cloudId = builder.cloudId;
        this.serviceName = builder.serviceName;
        this.param = builder.param;
        this.bizId = builder.bizId;
    }



    /**
     * build can be called repeatedly, and each call yields a separate object; later setter calls
     * on the builder do not change objects that were already built, because the values were copied
     * at build time.
     */
    public static class BranchParamBuilder implements Serializable{
        private static final long serialVersionUID = -8995502581900686605L;
        private String serviceName;
        private String cloudId;
        private String appId;
        private Param param;
        private String bizId;

        public BranchParamBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public BranchParamBuilder cloudId(String cloudId) {
            this.cloudId = cloudId;
            return this;
        }

        public BranchParamBuilder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public BranchParamBuilder param(Param param) {
            this.param = param;
            return this;
        }

        public BranchParamBuilder bizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        public BranchParam build() {
            return new BranchParam(this);
        }
    }


}
