/*
 * Holds the filters and paging values for a transaction log listing: transaction and branch
 * identifiers, a start-time range as strings, action, trigger and result codes, and start, limit
 * and a split-page flag. Values are set through the no-arg constructor and setters, or all at once
 * through the full constructor; nothing is validated.
 */
package kd.bos.kdtx.sdk.param;

public class BaseListTxLogParam {

    /**
     * 事务ID
     */
    private String xid;

    /**
     * 事务场景编码
     */
    private long txSceneId;

    /**
     * The start-time bounds are kept as plain strings; no parsing or format check happens here.
     */
    private String startTimeFrom;

    private String startTimeTo;

    private String branchXid;

    private String branchDesc;

    private String branchClazz;

    /**
     * Action, trigger and result are raw int codes, and 0 is also the unset default.
     */
    private int actionType;

    private int triggerType;

    private int result;

    /**
     * start and limit are stored as given; this class does not check them against isSplitPage.
     */
    private int start;

    private int limit;

    /**
     * 是否分页查询
     */
    private boolean isSplitPage;


    /**
     * Leaves all fields at their defaults: null strings, 0 for numbers and false.
     */
    public BaseListTxLogParam() {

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

    public String getStartTimeFrom() {
        return startTimeFrom;
    }

    public void setStartTimeFrom(String startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public String getStartTimeTo() {
        return startTimeTo;
    }

    public void setStartTimeTo(String startTimeTo) {
        this.startTimeTo = startTimeTo;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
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
     * Writes isSplitPage, whose getter uses the is prefix that bean naming expects for a boolean.
     */
    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * Thirteen positional arguments in declaration order. The adjacent ints actionType,
     * triggerType, result, start and limit accept each other's values without a compile error, so
     * the order must be kept.
     */
    public BaseListTxLogParam(String xid, long txSceneId, String startTimeFrom, String startTimeTo, String branchXid,
        String branchDesc, String branchClazz, int actionType, int triggerType, int result, int start,
        int limit, boolean isSplitPage) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.startTimeFrom = startTimeFrom;
        this.startTimeTo = startTimeTo;
        this.branchXid = branchXid;
        this.branchDesc = branchDesc;
        this.branchClazz = branchClazz;
        this.actionType = actionType;
        this.triggerType = triggerType;
        this.result = result;
        this.start = start;
        this.limit = limit;
        this.isSplitPage = isSplitPage;
    }

}
