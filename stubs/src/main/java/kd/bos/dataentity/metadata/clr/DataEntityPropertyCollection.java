/*
 * Stand-in for the host's property collection of an entity type, in declaration order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
  public IDataEntityProperty get(String name) {
    for (IDataEntityProperty p : this) {
      if (p.getName().equalsIgnoreCase(name)) {
        return p;
      }
    }
    return null;
  }

  public boolean containsKey(String name) {
    return get(name) != null;
  }

  /** The collection properties (entries, multi-select values), whatever the flag. */
  public List<ICollectionProperty> getCollectionProperties(boolean flag) {
    List<ICollectionProperty> list = new ArrayList<>();
    for (IDataEntityProperty p : this) {
      if (p instanceof ICollectionProperty) {
        list.add((ICollectionProperty) p);
      }
    }
    return list;
  }
}
