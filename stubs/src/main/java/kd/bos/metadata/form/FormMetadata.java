/*
 * Stand-in for the host's form metadata: a form and its controls; the entity metadata bound to it
 * adds its texts to the form's locale items.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
  private List<ControlAp> items = new ArrayList<>();
  private EntityMetadata entityMetadata;

  public List<ControlAp> getItems() {
    return items;
  }

  public void setItems(List<ControlAp> items) {
    this.items = items;
  }

  @Override
  protected List<ControlAp> elements() {
    return items;
  }

  public void bindEntityMetadata(EntityMetadata entityMetadata) {
    this.entityMetadata = entityMetadata;
  }

  @Override
  public Map<String, List<Map<String, ILocaleValue<?>>>> getLocaleItems() {
    Map<String, List<Map<String, ILocaleValue<?>>>> items = super.getLocaleItems();
    if (entityMetadata != null) {
      entityMetadata.getLocaleItems().forEach((type, list) -> items.computeIfAbsent(type, k -> new ArrayList<>()).addAll(list));
    }
    return items;
  }

  private String entityId;

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }
}
