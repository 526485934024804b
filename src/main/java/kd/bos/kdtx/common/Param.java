package kd.bos.kdtx.common;

import java.io.Serializable;

/**
 * 分支参数。实现类需有无参构造器，以便参数序列化后能还原。
 */
public interface Param extends Serializable {
}
