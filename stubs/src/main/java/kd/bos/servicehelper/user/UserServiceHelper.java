/*
 * Stand-in for the host's user service helper: users are the rows of the bos_user table.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class UserServiceHelper {
  /** The users of those ids, each as a map of its columns (id, username, phone, ...). */
  public static List<Map<String, Object>> get(List<Long> userIds) {
    List<Map<String, Object>> users = new ArrayList<>();
    for (DynamicObject row : EntityStore.query("bos_user", "*", new QFilter[] { new QFilter("id", "in", userIds) }, "id", 0)) {
      Map<String, Object> user = new HashMap<>();
      for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
        user.put(p.getName(), row.get(p.getName()));
      }
      users.add(user);
    }
    return users;
  }
}
