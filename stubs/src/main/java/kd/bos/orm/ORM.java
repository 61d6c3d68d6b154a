/*
 * Stand-in for the host's ORM: data sets over an entity's table (see EntityStore).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class ORM {
  public static ORM create() {
    return new ORM();
  }

  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable) {
    return new DataSet(EntityStore.query(entityName, selectFields, filters, orderBys, top));
  }
}
