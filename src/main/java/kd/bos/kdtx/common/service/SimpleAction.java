package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.DtxParas;

/**
 * 简单最终一致性的动作（开启、提交、回滚）
 */
public interface SimpleAction {

    /**
     * @param params   动作参数，如 xid、sceneCode、serializer、routeKey
     * @param dtxParas 本次处理的分支，可为 null
     * @return 动作结果，如开启时返回新的 xid
     */
    Object handle(Map<String, Object> params, List<DtxParas> dtxParas) throws Exception;
}
