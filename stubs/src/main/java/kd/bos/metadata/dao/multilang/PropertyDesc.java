/*
 * Stand-in for the host's description of a multilingual property of a metadata object: its
 * readable id ("<element id>.<property>", the root by its type name), its path below the root, its
 * resource id ("<metadata id>.<path>"), the key of the element that owns it, the object and
 * property that hold its texts, and the texts that the difference extraction found.
 */
package kd.bos.metadata.dao.multilang;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyDesc {
  private final String id;
  private final String path;
  private final String resid;
  private final String key;
  private final Object owner;
  private final IDataEntityProperty property;
  private LocaleString value;

  PropertyDesc(String id, String path, String resid, String key, Object owner, IDataEntityProperty property) {
    this.id = id;
    this.path = path;
    this.resid = resid;
    this.key = key;
    this.owner = owner;
    this.property = property;
    this.value = (LocaleString) property.getValue(owner);
  }

  public String getResid() {
    return resid;
  }

  /** Sets the text of one language on the object that holds it. */
  public void setText(String lang, String text) {
    LocaleString texts = (LocaleString) property.getValue(owner);
    if (texts == null) {
      texts = new LocaleString();
      property.setValue(owner, texts);
    }
    texts.setItem(lang, text);
  }

  String getId() {
    return id;
  }

  String getPath() {
    return path;
  }

  String getKey() {
    return key;
  }

  String getPropName() {
    return property.getName();
  }

  public LocaleString getValue() {
    return value;
  }

  void setValue(LocaleString value) {
    this.value = value;
  }
}
