package kd.bos.kdtx.common.invoke;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.Invoker;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.sdk.service.ServiceFactory;
import kd.bos.util.StringUtils;

/**
 * Base of the invokers that act on one branch, and the way to the branch's provider: the
 * "branchDispatch" service (KdtxBranchDispatchServiceImpl) with the app's service factory
 * kd.&lt;cloudId&gt;.&lt;appId&gt;.servicehelper.ServiceFactory. A resource holding a dot is taken as the
 * class name of the branch service itself.
 */
public abstract class BranchInvoker implements Invoker {

    /**
     * Name under which ServiceFactory.getService finds the dispatch service.
     */
    private static final String BRANCH_DISPATCH = "branchDispatch";

    /**
     * What the provider side gets for a branch: its parameter, as the type name with JSON text or
     * bytes, or as bytes for the attachment's serializer.
     */
    public static BranchInvokerParam assembleBranchTransferParam(DtxParas dtxParas) {
        BranchInvokerParam param = new BranchInvokerParam();
        param.setParamType(dtxParas.getParamType());
        // Text and bytes are both copied as they are, even when one of them is null.
        param.setParamStr(dtxParas.getParam());
        param.setParasBytes(dtxParas.getParasBytes());
        param.setAttachment(dtxParas.getAttachment());
        return param;
    }

    /**
     * For example, cloud "fi" and app "ar" give "kd.fi.ar.servicehelper.ServiceFactory".
     */
    public static String getAppServiceFactory(DtxParas dtxParas) {
        // String.format writes a null id as "null"; the ids are not checked here.
        return String.format("kd.%s.%s.servicehelper.ServiceFactory", dtxParas.getCloudId(), dtxParas.getAppId());
    }

    /**
     * The branch's try.
     */
    public static void prepare(DtxParas dtxParas) throws Exception {
        // prepare, commit and rollback pass the same three arguments; only the dispatch method
        // differs.
        getDispatchService().prepare(getAppServiceFactory(dtxParas), dtxParas.getResource(), assembleBranchTransferParam(dtxParas));
    }

    /**
     * The branch's confirm; returns what it returned (a DtxResponse or null).
     */
    public static Object commit(DtxParas dtxParas) throws Exception {
        return getDispatchService().commit(getAppServiceFactory(dtxParas), dtxParas.getResource(), assembleBranchTransferParam(dtxParas));
    }

    /**
     * The branch's cancel.
     */
    public static void rollback(DtxParas dtxParas) throws Exception {
        getDispatchService().rollback(getAppServiceFactory(dtxParas), dtxParas.getResource(), assembleBranchTransferParam(dtxParas));
    }

    private static DtxBranchDispatchService getDispatchService() {
        // Looked up on every call. If the registered service is not a DtxBranchDispatchService,
        // the cast throws.
        return (DtxBranchDispatchService) ServiceFactory.getService(BRANCH_DISPATCH);
    }

    /**
     * Fills in the xid and branch id the request context holds where the branch has none.
     */
    protected static void bindContext(DtxParas dtxParas) {
        KdtxRequestContext context = KdtxRequestContext.get();
        // Values already on the branch take precedence over the context's.
        if (StringUtils.isEmpty(dtxParas.getXid())) {
            dtxParas.setXid(context.getXid());
        }
        if (StringUtils.isEmpty(dtxParas.getBranchId())) {
            dtxParas.setBranchId(context.getBranchId());
        }
        // Checked after the fill-in, so this error means neither the branch nor the context had a
        // value.
        if (StringUtils.isEmpty(dtxParas.getXid())) {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        if (StringUtils.isEmpty(dtxParas.getBranchId())) {
            throw new KdtxException("branch id is empty, xid=" + dtxParas.getXid());
        }
    }
}
