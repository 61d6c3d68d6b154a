/*
 * Stand-in for the host's builder of the multilingual texts in which a metadata tree differs from
 * the layer it inherits from. build walks the node's metadata by the properties of its types
 * (collection items by primary key; the root's Items hold elements, whose key owns their texts) and
 * keeps each multilingual property with the texts, per language, that the base layer lacks or
 * holds otherwise at the same path; with no base layer every text counts. getRes gives one item
 * per property that has a text in the language asked for.
 */
package kd.bos.metadata.dao.multilang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.AbstractElement;

public class DifferenceExtractionEntryBuilder {
  private final MetaNode node;
  private final String id;
  private final String modelType;
  private final List<PropertyDesc> propertyDescList = new ArrayList<>();

  public DifferenceExtractionEntryBuilder(MetaNode node, String id, String modelType) {
    this.node = node;
    this.id = id;
    this.modelType = modelType;
  }

  public void build() {
    Map<String, PropertyDesc> base = node.getBase() == null ? Collections.emptyMap() : getPropertyDescs(node.getBase(), node.getBase().getId());
    for (PropertyDesc desc : getPropertyDescs(node.getMetadata(), id).values()) {
      PropertyDesc baseDesc = base.get(desc.getPath());
      LocaleString changed = new LocaleString();
      if (desc.getValue() != null) {
        desc.getValue().forEach((lang, text) -> {
          if (text != null && (baseDesc == null || baseDesc.getValue() == null || !text.equals(baseDesc.getValue().get(lang)))) {
            changed.setItem(lang, text);
          }
        });
      }
      if (!changed.isEmpty()) {
        desc.setValue(changed);
        propertyDescList.add(desc);
      }
    }
  }

  public List<PropertyDesc> getPropertyDescList() {
    return propertyDescList;
  }

  public List<LocalDetailItem> getRes(List<PropertyDesc> propertyDescs, String filterLang) {
    List<LocalDetailItem> items = new ArrayList<>();
    for (PropertyDesc desc : propertyDescs) {
      String text = desc.getValue().get(filterLang);
      if (text == null) {
        continue;
      }
      LocalDetailItem item = new LocalDetailItem();
      item.setId(desc.getId());
      item.setResid(desc.getResid());
      item.setKey(desc.getKey());
      item.setPropname(desc.getPropName());
      LocaleString value = new LocaleString();
      value.setItem(filterLang, text);
      item.setValue(value);
      items.add(item);
    }
    return items;
  }

  /** The multilingual properties of the metadata of that id, by path below the root. */
  public static Map<String, PropertyDesc> getPropertyDescs(Object metadata, String id) {
    Map<String, PropertyDesc> descs = new LinkedHashMap<>();
    walk(metadata, metadata.getClass().getSimpleName(), "", null, id, descs);
    return descs;
  }

  private static void walk(Object obj, String readableId, String path, AbstractElement element, String id, Map<String, PropertyDesc> descs) {
    AbstractElement owner = obj instanceof AbstractElement ? (AbstractElement) obj : element;
    for (IDataEntityProperty p : OrmUtils.getDataEntityType(obj.getClass()).getProperties()) {
      String childPath = path.isEmpty() ? p.getName() : path + "." + p.getName();
      Object value = p.getValue(obj);
      if (p instanceof ISimpleProperty) {
        if (ILocaleValue.class.isAssignableFrom(p.getPropertyType())) {
          String resid = (id + "." + childPath).replace("=", "_").replace("+", "_1_").replace("/", "_2_");
          descs.put(childPath, new PropertyDesc(readableId + "." + p.getName(), childPath, resid, owner == null ? null : owner.getKey(), obj, p));
        }
      } else if (p instanceof ICollectionProperty) {
        for (Object item : value == null ? Collections.emptyList() : (List<?>) value) {
          ISimpleProperty pk = OrmUtils.getDataEntityType(item.getClass()).getPrimaryKey();
          Object key = pk == null ? null : pk.getValue(item);
          if (key != null) {
            walk(item, key.toString(), path.isEmpty() && "Items".equals(p.getName()) ? key.toString() : childPath + "." + key, owner, id, descs);
          }
        }
      } else if (value != null) {
        walk(value, readableId + "." + p.getName(), childPath, owner, id, descs);
      }
    }
  }
}
