/*
 * Carries the filters and paging values for listing distributed transactions. They are either set
 * one by one on a no-arg instance or assembled through the nested Builder. custom returns a fresh
 * Builder whose chained setters fill its own copies of the fields, and build passes all fourteen
 * to the full constructor. Nothing here checks or converts the values.
 */
package kd.bos.kdtx.sdk.param;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.constant.BaseTxListType;

public class BaseListTxInfoParam {

    /**
     * 事务ID
     */
    private String xid;

    /**
     * 事务场景编码
     */
    private long txSceneId;

    /**
     * Primitive filters default to 0 when not set, so a 0 here cannot be told apart from an unset
     * value.
     */
    private int status;
    private int secondStatus;

    /**
     * The created-time range bounds are plain strings; no date format is applied or checked in
     * this class.
     */
    private String txCreatedTimeFrom;

    private String txCreatedTimeTo;

    /**
     * Paging values are stored as given; nothing in this class ties them to isSplitPage.
     */
    private int start;

    private int limit;
    /**
     * 错误数据展示类型
     */
    private int exceptionResultType;

    private BaseTxListType baseTxListType;

    /**
     * 是否分页
     */
    private boolean isSplitPage;

    /**
     * 分布式事务machine类型
     */
    private DtxType dtxType;

    /**
     * 事务类型，发起方 or 参与方
     */
    private int txType;

    /**
     * 业务ID
     */
    private String bizId;

    /**
     * Leaves every field at its Java default: null references, 0 for numbers and false for
     * isSplitPage.
     */
    public BaseListTxInfoParam() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom(String txCreatedTimeFrom) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo(String txCreatedTimeTo) {
        this.txCreatedTimeTo = txCreatedTimeTo;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }


    public boolean isSplitPage() {
        return isSplitPage;
    }

    /**
     * Named setSplitPage to pair with the boolean getter isSplitPage under bean naming.
     */
    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * Positional, so callers must keep the order of all fourteen arguments, with
     * exceptionResultType before baseTxListType. Adjacent ints such as start and limit accept each
     * other's values without a compile error; the Builder avoids this by naming each value.
     */
    public BaseListTxInfoParam(String xid, long txSceneId, int status, int secondStatus, String txCreatedTimeFrom,
        String txCreatedTimeTo, int start,
        int limit, int exceptionResultType, BaseTxListType baseTxListType, boolean isSplitPage,
        DtxType dtxType, int txType, String bizId) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.status = status;
        this.secondStatus = secondStatus;
        this.txCreatedTimeFrom = txCreatedTimeFrom;
        this.txCreatedTimeTo = txCreatedTimeTo;
        this.start = start;
        this.limit = limit;
        this.baseTxListType = baseTxListType;
        this.exceptionResultType = exceptionResultType;
        this.isSplitPage = isSplitPage;
        this.dtxType = dtxType;
        this.txType = txType;
        this.bizId = bizId;
    }

    /**
     * Each call returns a new Builder, so callers never share builder state.
     */
    public static Builder custom() {
        return new Builder();
    }


    /**
     * Holds its own copies of every outer field; any setter that is not called leaves its Java
     * default in the built object.
     */
    public static class Builder{

        private String xid;

        private long txSceneId;

        private int status;

        private int secondStatus;

        private String txCreatedTimeFrom;

        private String txCreatedTimeTo;

        private int start;

        private int limit;

        private int exceptionResultType;

        private BaseTxListType baseTxListType;

        private boolean isSplitPage;

        private DtxType dtxType;

        private int txType;

        private String bizId;

        /**
         * Every setter returns this so that calls can be chained before build.
         */
        public Builder setXid(String xid) {
            this.xid = xid;
            return this;
        }

        public Builder setTxSceneId(long txSceneId) {
            this.txSceneId = txSceneId;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setSecondStatus(int secondStatus) {
            this.secondStatus = secondStatus;
            return this;
        }

        public Builder setTxCreatedTimeFrom(String txCreatedTimeFrom) {
            this.txCreatedTimeFrom = txCreatedTimeFrom;
            return this;
        }

        public Builder setTxCreatedTimeTo(String txCreatedTimeTo) {
            this.txCreatedTimeTo = txCreatedTimeTo;
            return this;
        }

        public Builder setStart(int start) {
            this.start = start;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setExceptionResultType(int exceptionResultType) {
            this.exceptionResultType = exceptionResultType;
            return this;
        }

        public Builder setBaseTxListType(BaseTxListType baseTxListType) {
            this.baseTxListType = baseTxListType;
            return this;
        }

        public Builder setSplitPage(boolean splitPage) {
            isSplitPage = splitPage;
            return this;
        }

        public Builder setDtxType(DtxType dtxType) {
            this.dtxType = dtxType;
            return this;
        }

        public Builder setTxType(int txType) {
            this.txType = txType;
            return this;
        }

        public Builder setBizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new object from the builder's current
         * values, and strings and enums are passed through by reference.
         */
        public BaseListTxInfoParam build(){
            return new BaseListTxInfoParam(this.xid, this.txSceneId, this.status, this.secondStatus, this.txCreatedTimeFrom,
                this.txCreatedTimeTo, this.start, this.limit, this.exceptionResultType, this.baseTxListType,
                this.isSplitPage, this.dtxType, this.txType, this.bizId
            );
        }
    }

    public BaseTxListType getBaseTxListType() {
        return baseTxListType;
    }

    public void setBaseTxListType(BaseTxListType baseTxListType) {
        this.baseTxListType = baseTxListType;
    }

    public int getExceptionResultType() {
        return exceptionResultType;
    }

    public void setExceptionResultType(int exceptionResultType) {
        this.exceptionResultType = exceptionResultType;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }
}
