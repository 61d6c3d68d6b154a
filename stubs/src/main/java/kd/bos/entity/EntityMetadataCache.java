/*
 * Stand-in for the host's entity metadata cache. An entity type that was registered (by the code
 * that sets up the data) is handed out as it is; any other is read off its table: a MainEntityType
 * with one simple property per column, or a BillEntityType when the table has a billstatus column
 * (its bill-status field). An entity's permission control is read off the bos_formmeta rows of its
 * forms (anonymous).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

  /** The permission control of an entity, or null when no form of it is known. */
  public static PermissionControlType getPermissionControlType(String entityNumber) {
    return DB.query(DBRoute.meta, "SELECT anonymous FROM bos_formmeta WHERE entitytypeid = ?", new Object[] { entityNumber },
        rs -> rs.next() ? new PermissionControlType(rs.getBoolean(1)) : null);
  }

  public static MainEntityType getDataEntityType(String entityNumber) {
    MainEntityType type = TYPES.get(entityNumber);
    if (type != null) {
      return type;
    }
    MainEntityType read = DB.query(DBRoute.meta, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
        new Object[] { entityNumber.toUpperCase() }, rs -> {
          List<String> columns = new ArrayList<>();
          while (rs.next()) {
            columns.add(rs.getString(1).toLowerCase());
          }
          BillEntityType bill = columns.contains("billstatus") ? new BillEntityType(entityNumber) : null;
          MainEntityType t = bill != null ? bill : new MainEntityType(entityNumber);
          columns.forEach(t::registerSimpleProperty);
          if (bill != null) {
            bill.setBillStatus("billstatus");
          }
          return t;
        });
    if (read.getProperties().isEmpty()) {
      throw new KDException(new ErrorCode("EntityNotFound", "Entity %s was not found."), entityNumber);
    }
    return read;
  }
}
