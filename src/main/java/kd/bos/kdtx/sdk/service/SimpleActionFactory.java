/*
 * Maps the begin, commit and rollback action types to one shared action object each, built once in
 * the static block and keyed by the type's name.
 */
package kd.bos.kdtx.sdk.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.service.SimpleAction;

public class SimpleActionFactory {

    private static Map<String,SimpleAction> actions = new HashMap<>();

    static {
        actions.put(ActionType.TX_BEGIN.getName(),new SimpleBeginAction());
        actions.put(ActionType.TX_COMMIT.getName(),new SimpleCommitAction());
        actions.put(ActionType.TX_ROLLBACK.getName(),new SimpleRollbackAction());
    }

    public static SimpleAction getActionInstance(ActionType actionType) {
        if(actionType == null) throw new KdtxException("action type can not be null");
        // A null type throws KdtxException; any other type without an entry gets null.
        return actions.get(actionType.getName());
    }
}
