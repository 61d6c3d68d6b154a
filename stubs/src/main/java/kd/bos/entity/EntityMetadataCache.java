/*
 * Stand-in for the host's entity metadata cache. An entity type that was registered (by the code
 * that sets up the data) is handed out as it is; any other is read off its table: a MainEntityType
 * with one simple property per column, or a BasedataEntityType when the stand-in's table
 * T_META_BASEDATA holds a row for it, whose FCONTROLLERS lists its controller classes (comma-separated).
 */
package kd.bos.entity;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
  private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

  public static void register(MainEntityType type) {
    TYPES.put(type.getName(), type);
  }

  public static MainEntityType getDataEntityType(String entityNumber) {
    MainEntityType type = TYPES.get(entityNumber);
    if (type != null) {
      return type;
    }
    String controllers = DB.query(DBRoute.meta, "SELECT FCONTROLLERS FROM T_META_BASEDATA WHERE FENTITY = ?",
        new Object[] { entityNumber }, rs -> rs.next() ? Objects.toString(rs.getString(1), "") : null);
    MainEntityType read = DB.query(DBRoute.meta, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
        new Object[] { entityNumber.toUpperCase() }, rs -> {
          MainEntityType t = controllers == null ? new MainEntityType(entityNumber) : new BasedataEntityType(entityNumber);
          for (String controller : controllers == null ? new String[0] : controllers.split(",")) {
            if (!controller.trim().isEmpty()) {
              ((BasedataEntityType) t).getBasedataControllersProp().add(controller.trim());
            }
          }
          while (rs.next()) {
            t.registerSimpleProperty(rs.getString(1).toLowerCase());
          }
          return t;
        });
    if (read.getProperties().isEmpty()) {
      throw new KDException(new ErrorCode("EntityNotFound", "Entity %s was not found."), entityNumber);
    }
    return read;
  }
}
