/*
 * Stand-in for the host's cross-tenant base-data helper: an organisation's tenant is the
 * ctsy_tenant row whose org_id is that organisation; a tenant's integration data sources are the
 * isc_database_link rows of its tenant id and account id.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class CtsyBaseServiceHelper {
  public static CtsyTenant getCtsyTenant(Long orgId) {
    DynamicObjectCollection rows = EntityStore.query("ctsy_tenant", "tenantid", new QFilter[] { new QFilter("org.id", "=", orgId) }, null, 1);
    return rows.isEmpty() ? null : new CtsyTenant(rows.get(0).getString("tenantid"));
  }

  public static List<ISCDataBaseLink> getISCDataBaseLink(String tenantCode, String accountId) {
    List<ISCDataBaseLink> links = new ArrayList<>();
    for (DynamicObject row : EntityStore.query("isc_database_link", "number, databasetype",
        new QFilter[] { new QFilter("tenantid", "=", tenantCode), new QFilter("accountid", "=", accountId) }, "number", 0)) {
      links.add(new ISCDataBaseLink(row.getString("number"), row.getString("databasetype")));
    }
    return links;
  }
}
