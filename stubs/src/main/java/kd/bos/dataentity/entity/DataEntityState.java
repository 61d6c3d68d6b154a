/*
 * Stand-in for the host's state of a dynamic object: whether it was loaded from the database, and
 * which of its properties were set to another value since then.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
  private final DynamicObject owner;
  private final Set<String> dirty = new HashSet<>();
  private boolean fromDatabase;

  DataEntityState(DynamicObject owner) {
    this.owner = owner;
  }

  public boolean getFromDatabase() {
    return fromDatabase;
  }

  /** Marks a loaded object: the values it holds now are the stored ones, so none is dirty. */
  public void setFromDatabase(boolean fromDatabase) {
    this.fromDatabase = fromDatabase;
    dirty.clear();
  }

  public List<IDataEntityProperty> GetDirtyProperties() {
    List<IDataEntityProperty> list = new ArrayList<>();
    for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
      if (dirty.contains(p.getName().toLowerCase())) {
        list.add(p);
      }
    }
    return list;
  }

  void markDirty(String name) {
    dirty.add(name);
  }

  /** Marks every property of the object changed (or none). */
  public void setDirty(boolean isDirty) {
    dirty.clear();
    if (isDirty) {
      owner.getDataEntityType().getProperties().forEach(p -> dirty.add(p.getName().toLowerCase()));
    }
  }
}
