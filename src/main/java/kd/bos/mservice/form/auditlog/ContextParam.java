/*
 * The request context of an audit-log event (tenant, account, trace, user, domain URL), taken when
 * the event happened, for a handler that may run later or in another thread.
 */
package kd.bos.mservice.form.auditlog;

public class ContextParam {
    private String domainUrl;
    private String tenantid;
    private String accountId;
    private String traceId;
    private String userId;

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getTenantid() {
        return tenantid;
    }

    public void setTenantid(String tenantid) {
        this.tenantid = tenantid;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
