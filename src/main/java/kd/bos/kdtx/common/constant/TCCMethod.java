/*
 * Pairs each TCC phase with the method name and parameter count expected on a branch service, so a
 * method can be matched by both.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分支服务上被调用的方法：名称（忽略大小写匹配）与参数个数
 */
public enum TCCMethod {

    /** doTry(param) */
    TRY("doTry", 1),
    /** doConfirm(param, lastReturn) */
    CONFIRM("doConfirm", 2),
    /** doCancel(param) */
    CANCEL("doCancel", 1);

    private String name;
    /**
     * Confirm takes two arguments because it also receives the previous phase's return. Try and
     * cancel take one.
     */
    private int methodParamCount;

    TCCMethod(String name, int methodParamCount) {
        this.name = name;
        this.methodParamCount = methodParamCount;
    }

    public String getName() {
        return name;
    }

    public int getMethodParamCount() {
        return methodParamCount;
    }
}
