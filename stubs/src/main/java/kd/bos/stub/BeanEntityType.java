/*
 * Stand-in helper of the ORM stand-ins: the entity type of a Java class annotated for the ORM
 * (DataEntityTypeAttribute on the class, SimplePropertyAttribute on getters). Its table is the
 * annotated table name; each annotated getter with its setter is a property whose column is the
 * alias. read loads an object by its key.
 */
package kd.bos.stub;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.sql.ResultSet;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BeanEntityType implements IDataEntityType {
  private final Class<?> type;
  private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
  private BeanProperty primaryKey;

  public BeanEntityType(Class<?> type) {
    this.type = type;
    for (Method getter : type.getMethods()) {
      SimplePropertyAttribute a = getter.getAnnotation(SimplePropertyAttribute.class);
      if (a != null) {
        String name = Introspector.decapitalize(getter.getName().replaceFirst("^(get|is)", ""));
        BeanProperty p = new BeanProperty(this, a.name().isEmpty() ? name : a.name(), a.alias(), getter, properties.size());
        properties.add(p);
        if (a.isPrimaryKey()) {
          primaryKey = p;
        }
      }
    }
  }

  @Override
  public String getName() {
    return type.getSimpleName();
  }

  @Override
  public String getAlias() {
    return type.getAnnotation(DataEntityTypeAttribute.class).tableName();
  }

  @Override
  public DataEntityPropertyCollection getProperties() {
    return properties;
  }

  @Override
  public ISimpleProperty getPrimaryKey() {
    return primaryKey;
  }

  public Object read(Object pk) {
    return DB.query(DBRoute.meta, "SELECT * FROM " + getAlias() + " WHERE " + primaryKey.getAlias() + " = ?", new Object[] { pk },
        rs -> rs.next() ? load(rs) : null);
  }

  private Object load(ResultSet rs) throws Exception {
    Object entity = type.getDeclaredConstructor().newInstance();
    for (Object p : properties) {
      BeanProperty bp = (BeanProperty) p;
      bp.setValue(entity, rs.getObject(bp.getAlias()));
    }
    return entity;
  }
}
