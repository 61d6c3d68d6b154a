/*
 * Stand-in for the host's audit-log record of one object or entry row: its key, caption, flag
 * ("+" added, "-" deleted, none changed) and version, its changed fields by name, and the records
 * of its entry rows by entry name. toString gives it as indented text, one line per row and field.
 */
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EntityModifyInfo {
  private String keyID;
  private String caption;
  private String flag;
  private String version;
  private final Map<String, FieldModifyInfo> fields = new LinkedHashMap<>();
  private final Map<String, List<EntityModifyInfo>> children = new LinkedHashMap<>();

  public EntityModifyInfo() {
  }

  public EntityModifyInfo(String keyID, String caption) {
    this.keyID = keyID;
    this.caption = caption;
  }

  public String getKeyID() {
    return keyID;
  }

  public void setKeyID(String keyID) {
    this.keyID = keyID;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public String getFlag() {
    return flag;
  }

  public void setFlag(String flag) {
    this.flag = flag;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Map<String, FieldModifyInfo> getFields() {
    return fields;
  }

  public Map<String, List<EntityModifyInfo>> getChildren() {
    return children;
  }

  public void addField(String name, FieldModifyInfo field) {
    fields.put(name, field);
  }

  public void addChild(String entryName, EntityModifyInfo child) {
    children.computeIfAbsent(entryName, k -> new ArrayList<>()).add(child);
  }

  @JsonIgnore
  public boolean isEmpty() {
    return fields.isEmpty() && children.isEmpty();
  }

  /** The changed fields, those of entry rows as "entry.field", each once. */
  @JsonIgnore
  public List<String> getModifyFields() {
    List<String> names = new ArrayList<>(fields.keySet());
    children.forEach((entry, rows) -> rows.forEach(row -> row.getModifyFields().stream().map(f -> entry + "." + f)
        .filter(f -> !names.contains(f)).forEach(names::add)));
    return names;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    append(text, "");
    return text.toString();
  }

  private void append(StringBuilder text, String indent) {
    text.append(indent).append(flag == null ? "" : flag).append(caption != null ? caption : keyID).append('\n');
    fields.values().forEach(f -> text.append(indent).append("  ").append(f).append('\n'));
    children.values().forEach(rows -> rows.forEach(row -> row.append(text, indent + "  ")));
  }
}
