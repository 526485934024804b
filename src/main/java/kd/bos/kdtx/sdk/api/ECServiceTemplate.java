/*
 * Runs a business callback and registers eventual-consistency branches inside one new local
 * transaction, then commits the distributed session. The callback's writes, the session begin and
 * the branch registrations share that transaction, so any failure rolls all of it back together
 * with the session. Commit is issued only after try-with-resources has closed the local
 * transaction.
 */
package kd.bos.kdtx.sdk.api;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.sdk.entity.BranchParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ECServiceTemplate<T, V> {

    private static Log logger = LogFactory.getLog(ECServiceTemplate.class);

    private V v;

    private String dtxCode;

    private List<BranchParam> params;

    private DBRoute dbRoute;

    public ECServiceTemplate(V v, String dtxCode, DBRoute dbRoute, List<BranchParam> params) {
        this.v = v;
        this.dtxCode = dtxCode;
        this.params = params;
        this.dbRoute = dbRoute;
    }

    public T doService(BusinessServiceCallBack callBack, boolean async) throws Exception {
        Object result = null;
        ECSession session = null;
        try (TXHandle required = TX.requiresNew()) {
            try {
                result = callBack.doBusiness(v);
                session = DtxFactory.createEC(dtxCode);
                session.setDbRoute(dbRoute);
                session.begin();
                // Each BranchParam becomes one branch, in list order; an empty list registers
                // none.
                for (BranchParam param : params) {
                    session.register(param.getCloudId(), param.getAppId(), param.getServiceName(), param.getParam(), null, param.getBizId());
                }
            } catch (Exception e) {
                // The business writes and any begun session are rolled back, then the caller gets
                // the error.
                required.markRollback();
                if (session != null) {
                    session.rollback(async);
                }
                throw e;
            }
        }
        session.commit(async);
        return (T) result;
    }
}
