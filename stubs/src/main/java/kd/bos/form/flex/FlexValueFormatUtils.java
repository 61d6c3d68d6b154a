/*
 * Stand-in for the host's display of flexible dimensions: one item per dimension that has a value
 * on the field's object, whose "alias" reads "caption:value".
 */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
  public static Object getListDisplayValue(DynamicObject row, FlexProp prop, String basePropertyKey) {
    List<Map<String, Object>> items = new ArrayList<>();
    DynamicObject flex = (DynamicObject) prop.getValue(row);
    for (IDataEntityProperty p : flex == null ? new ArrayList<IDataEntityProperty>() : flex.getDataEntityType().getProperties()) {
      Object value = p.getValue(flex);
      if (value != null && !"id".equals(p.getName())) {
        Map<String, Object> item = new HashMap<>();
        item.put("alias", (p.getDisplayName() != null ? p.getDisplayName() : p.getName()) + ":" + value);
        items.add(item);
      }
    }
    return items;
  }
}
