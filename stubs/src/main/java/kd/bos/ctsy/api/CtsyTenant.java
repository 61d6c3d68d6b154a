/*
 * Stand-in for the host's cross-tenant configuration of an organisation.
 */
package kd.bos.ctsy.api;

public class CtsyTenant {
  private final String tenantId;

  public CtsyTenant(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getTenantId() {
    return tenantId;
  }
}
