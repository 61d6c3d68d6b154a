/*
 * Stand-in for the host's dynamic entity type: a name, a table (alias, by default the name) and
 * properties that hold the values of a DynamicObject.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
  private String name;
  private String alias;
  private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

  public DynamicObjectType() {
  }

  public DynamicObjectType(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getAlias() {
    return alias != null ? alias : name;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public Object createInstance() {
    return new DynamicObject(this);
  }

  @Override
  public DataEntityPropertyCollection getProperties() {
    return properties;
  }

  public DynamicProperty getProperty(String name) {
    IDataEntityProperty p = properties.get(name);
    return p instanceof DynamicProperty ? (DynamicProperty) p : null;
  }

  /** Adds a property to the type; its ordinal is its place in the list. */
  public <P extends DynamicProperty> P addProperty(P property) {
    property.attach(this, properties.size());
    properties.add(property);
    return property;
  }

  public DynamicSimpleProperty registerSimpleProperty(String name) {
    return addProperty(new DynamicSimpleProperty(name));
  }
}
