/*
 * Stand-in for the host's XML serializer of data entities. It walks an object by the properties of
 * its type: a simple property is an element holding its text (a multilingual one, the binder's
 * language only); a complex property an element holding one element named by the value's type; a
 * collection property an element holding one such element per item. Reading into an existing
 * object matches collection items by primary key, so a language's XML fills in the texts of the
 * objects read before. With onlyLocaleText, only multilingual texts and the keys of the objects
 * that hold them are written; setColloctionIgnorePKValue reads each item as a new one.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DcxmlSerializer {
  private final DcBinder binder;
  private boolean onlyLocaleText;
  private boolean ignorePKValue;

  public DcxmlSerializer(DcBinder binder) {
    this.binder = binder;
  }

  public void setOnlyLocaleText(boolean onlyLocaleText) {
    this.onlyLocaleText = onlyLocaleText;
  }

  public String serializeToString(Object entity, Object base) {
    Document doc = DocumentHelper.createDocument();
    write(doc.addElement(binder.getDataEntityType(entity).getName()), entity);
    return doc.asXML();
  }

  /** Writes the properties of the entity into el; tells whether any multilingual text was written. */
  private boolean write(Element el, Object entity) {
    IDataEntityType type = binder.getDataEntityType(entity);
    boolean texts = false;
    for (IDataEntityProperty p : type.getProperties()) {
      Object value = p.getValue(entity);
      if (value == null) {
        continue;
      }
      if (p instanceof ISimpleProperty) {
        Object text = value instanceof ILocaleValue ? ((ILocaleValue<?>) value).get(binder.getLCId()) : value;
        if (text != null && (!onlyLocaleText || value instanceof ILocaleValue || p == type.getPrimaryKey())) {
          el.addElement(p.getName()).setText(text.toString());
          texts |= value instanceof ILocaleValue;
        }
        continue;
      }
      Element holder = el.addElement(p.getName());
      boolean any = false;
      List<?> items = p instanceof ICollectionProperty ? (List<?>) value : Collections.singletonList(value);
      for (Object item : items) {
        Element itemEl = holder.addElement(binder.getDataEntityType(item).getName());
        if (write(itemEl, item)) {
          any = true;
        } else if (onlyLocaleText) {
          holder.remove(itemEl);
        }
      }
      if (onlyLocaleText && !any) {
        el.remove(holder);
      }
      texts |= any;
    }
    return texts;
  }

  /** Reads the XML into the given object, or, when it is null, into a new one of the root element's type. */
  public Object deserializeFromString(String xml, Object entity) {
    Element root;
    try {
      root = DocumentHelper.parseText(xml).getRootElement();
    } catch (DocumentException e) {
      throw new KDException(e, new ErrorCode("xml", e.getMessage()));
    }
    IDataEntityType type = entity == null ? binder.bindToType(root.getName()) : binder.getDataEntityType(entity);
    if (entity == null) {
      entity = binder.createInstance(type);
    }
    read(root, type, entity);
    return entity;
  }

  @SuppressWarnings("unchecked")
  private void read(Element el, IDataEntityType type, Object entity) {
    for (Element child : el.elements()) {
      IDataEntityProperty p = type.getProperties().get(child.getName());
      if (p instanceof ISimpleProperty) {
        binder.readSimpleProperty((ISimpleProperty) p, child, entity);
      } else if (p instanceof IComplexProperty && !child.elements().isEmpty()) {
        Element valueEl = child.elements().get(0);
        IDataEntityType valueType = typeOf(valueEl, ((IComplexProperty) p).getComplexType());
        Object value = entity == null ? null : p.getValue(entity);
        if (value == null) {
          value = binder.createInstance(valueType);
          if (value != null && entity != null) {
            p.setValue(entity, value);
          }
        }
        read(valueEl, valueType, value);
      } else if (p instanceof ICollectionProperty && entity != null) {
        List<Object> list = (List<Object>) p.getValue(entity);
        if (list == null) {
          list = new ArrayList<>();
          p.setValue(entity, list);
        }
        for (Element itemEl : child.elements()) {
          IDataEntityType itemType = typeOf(itemEl, ((ICollectionProperty) p).getItemType());
          Object item = ignorePKValue ? null : find(list, itemType, itemEl);
          if (item == null) {
            item = binder.createInstance(itemType);
            if (item == null) {
              continue;
            }
            list.add(item);
          }
          read(itemEl, itemType, item);
        }
      }
    }
  }

  private IDataEntityType typeOf(Element el, IDataEntityType declared) {
    IDataEntityType type = binder.bindToType(el.getName());
    return type != null ? type : declared;
  }

  /** The item of the list whose primary key has the text of that key's element, if any. */
  private static Object find(List<Object> list, IDataEntityType type, Element el) {
    ISimpleProperty pk = type.getPrimaryKey();
    String key = pk == null ? null : el.elementText(pk.getName());
    for (Object item : list) {
      if (key != null && key.equals(String.valueOf(pk.getValue(item)))) {
        return item;
      }
    }
    return null;
  }

  /** Reads every collection item as a new object, matching none by primary key. */
  public void setColloctionIgnorePKValue(boolean ignore) {
    this.ignorePKValue = ignore;
  }
}
