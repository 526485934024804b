package kd.bos.kdtx.common.mq;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.TxStore;
import kd.bos.util.StringUtils;

/**
 * Scenes of simple EC transactions (reliable MQ publishing and the like).
 */
public class ReliableCommonService {

    /**
     * The scene with this code, created as a simple EC scene when missing. Its id is the decimal
     * text of the row id.
     */
    public static TxSceneInfo createMqSceneIfNeed(String sceneCode) {
        // A null or empty code is rejected before the store is touched, so no scene with an empty
        // code is created.
        if (StringUtils.isEmpty(sceneCode)) {
            throw new KdtxException(DtxErrorCodeConstants.TXCODE_EMPTY);
        }
        // The scene is looked up or created with the SIMPLEEC type code.
        long sceneId = TxStore.getOrCreateScene(sceneCode, DtxType.SIMPLEEC.getCode());
        TxSceneInfo txSceneInfo = new TxSceneInfo();
        // Only the id is set. A row id of 123456 gives "123456".
        txSceneInfo.setId(Long.toString(sceneId));
        return txSceneInfo;
    }
}
