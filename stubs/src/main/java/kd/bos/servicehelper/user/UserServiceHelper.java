/*
 * Stand-in for the host's user service: a theme's CSS is the css of its row in bos_theme; users
 * are the rows of bos_user.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class UserServiceHelper {
  public static String getThemeCSS(String themeNum) {
    return DB.query(DBRoute.base, "SELECT css FROM bos_theme WHERE number = ?", new Object[] { themeNum },
        rs -> rs.next() ? rs.getString(1) : null);
  }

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
