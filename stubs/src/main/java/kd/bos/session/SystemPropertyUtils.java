/*
 * Stand-in for the host's tenant properties: this host serves its tenants alike, so a tenant's
 * property is the setting (system property) of that name.
 */
package kd.bos.session;

public class SystemPropertyUtils {
  public static String getProptyByTenant(String key, String tenantId) {
    return System.getProperty(key);
  }
}
