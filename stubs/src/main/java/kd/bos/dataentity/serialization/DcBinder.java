/*
 * Stand-in for the host's binder of data entities: it tells the type of an object, binds an XML
 * element name to one of the types it was given, creates instances and reads a simple property
 * from its element, a multilingual text into the language (LCID) being read, and the value of a
 * property that declares no type (a dynamic entity's) as its text.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

public class DcBinder {
  private final Map<String, Class<?>> types = new HashMap<>();
  private String lcid = "zh_CN";

  public DcBinder(Class<?>... types) {
    for (Class<?> type : types) {
      this.types.put(type.getSimpleName(), type);
    }
  }

  public IDataEntityType getDataEntityType(Object entity) {
    return entity == null ? null : OrmUtils.getDataEntityType(entity.getClass());
  }

  /** The type of that element name among the binder's types, or null. */
  public IDataEntityType bindToType(String elementName) {
    Class<?> type = types.get(elementName);
    return type == null ? null : OrmUtils.getDataEntityType(type);
  }

  public Object createInstance(IDataEntityType dt) {
    return dt.createInstance();
  }

  public boolean readSimpleProperty(ISimpleProperty entityProp, Element el, Object ro) {
    Class<?> type = entityProp.getPropertyType();
    String text = el.getText();
    if (ILocaleValue.class.isAssignableFrom(type)) {
      LocaleString value = (LocaleString) entityProp.getValue(ro);
      if (value == null) {
        value = new LocaleString();
        entityProp.setValue(ro, value);
      }
      value.setItem(getLCId(), text);
    } else if (type == String.class || type == Object.class) {
      entityProp.setValue(ro, text);
    } else if (type == long.class || type == Long.class) {
      entityProp.setValue(ro, Long.valueOf(text));
    } else if (type == int.class || type == Integer.class) {
      entityProp.setValue(ro, Integer.valueOf(text));
    } else if (type == boolean.class || type == Boolean.class) {
      entityProp.setValue(ro, Boolean.valueOf(text));
    } else {
      return false;
    }
    return true;
  }

  public String getLCId() {
    return lcid;
  }

  public void setLCId(String lcid) {
    this.lcid = lcid;
  }
}
