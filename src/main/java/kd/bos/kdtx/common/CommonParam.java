/*
 * Empty Param base class with a fixed serialVersionUID, for business parameter classes to extend.
 */
package kd.bos.kdtx.common;

/**
 * 通用分支参数基类，业务参数可继承此类
 */
public class CommonParam implements Param {

    private static final long serialVersionUID = 6245187763092140575L;

    public CommonParam() {
    }
}
