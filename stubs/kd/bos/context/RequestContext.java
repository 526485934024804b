package kd.bos.context;

/**
 * Stand-in for the platform's request context: the tenant and account of the current request.
 * Both come from system properties (kd.context.tenantId, kd.context.accountId) with defaults; the
 * account id is a number in text form.
 */
public class RequestContext {

    public static final String TENANT_ID_KEY = "kd.context.tenantId";
    public static final String ACCOUNT_ID_KEY = "kd.context.accountId";

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String tenantId;
    private final String accountId;

    private RequestContext() {
        this.tenantId = System.getProperty(TENANT_ID_KEY, "kdtx_tenant");
        String account = System.getProperty(ACCOUNT_ID_KEY, "100000");
        // Fails here rather than at a caller's Long.parseLong.
        Long.parseLong(account);
        this.accountId = account;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
