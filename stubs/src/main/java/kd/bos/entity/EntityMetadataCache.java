/*
 * Stand-in for the host's entity metadata cache. An entity type that was registered (by the code
 * that sets up the data) is handed out as it is. Any other entity type is read off its table:
 * a property per column (DECIMAL a DecimalProp, BOOLEAN a BooleanProp, VARCHAR a TextProp of that
 * length, CLOB a LargeTextProp, else a simple property), captioned by the column's comment; a
 * table whose column parentid REFERENCES it is an entry (an EntryType of the table's name, read
 * the same way). It is a BasedataEntityType when the stand-in's table T_META_BASEDATA holds a row
 * for it, whose FCONTROLLERS lists its controller classes (comma-separated); else a table with a
 * column billno is a bill, whose bill number that is, and whose bill status its column billstatus
 * if it has one. An entity's permission control and app are read off the bos_formmeta rows of its
 * forms (anonymous, appid). An app is its row of t_meta_bizapp, by number, with its cloud.
 */
package kd.bos.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.EntityStore;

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
    String controllers = DB.query(DBRoute.meta, "SELECT FCONTROLLERS FROM T_META_BASEDATA WHERE FENTITY = ?",
        new Object[] { entityNumber }, rs -> rs.next() ? Objects.toString(rs.getString(1), "") : null);
    String table = entityNumber.toUpperCase();
    try (Connection conn = DB.open()) {
      DatabaseMetaData md = conn.getMetaData();
      MainEntityType read;
      try (ResultSet rs = md.getColumns(null, null, table, "BILLNO")) {
        read = controllers != null ? new BasedataEntityType(entityNumber) : rs.next() ? new BillEntityType(entityNumber) : new MainEntityType(entityNumber);
      }
      for (String controller : controllers == null ? new String[0] : controllers.split(",")) {
        if (!controller.trim().isEmpty()) {
          ((BasedataEntityType) read).getBasedataControllersProp().add(controller.trim());
        }
      }
      if (read instanceof BillEntityType) {
        ((BillEntityType) read).setBillNo("billno");
        try (ResultSet rs = md.getColumns(null, null, table, "BILLSTATUS")) {
          ((BillEntityType) read).setBillStatus(rs.next() ? "billstatus" : null);
        }
      }
      read(md, table, read);
      read.setAppId(DB.query(DBRoute.meta, "SELECT appid FROM bos_formmeta WHERE entitytypeid = ?", new Object[] { entityNumber },
          rs -> rs.next() ? rs.getString(1) : null));
      if (read.getProperties().isEmpty()) {
        throw new KDException(new ErrorCode("EntityNotFound", "Entity %s was not found."), entityNumber);
      }
      return read;
    } catch (SQLException e) {
      throw new KDException(e, new ErrorCode("EntityNotFound", "Entity %s cannot be read: %s"), entityNumber, e.getMessage());
    }
  }

  private static void read(DatabaseMetaData md, String table, DynamicObjectType type) throws SQLException {
    try (ResultSet rs = md.getColumns(null, null, table, null)) {
      while (rs.next()) {
        String name = rs.getString("COLUMN_NAME").toLowerCase();
        int size = rs.getInt("COLUMN_SIZE");
        DynamicProperty p;
        switch (rs.getInt("DATA_TYPE")) {
          case Types.DECIMAL:
          case Types.NUMERIC:
            p = new DecimalProp(name);
            break;
          case Types.BOOLEAN:
            p = new BooleanProp(name);
            break;
          case Types.VARCHAR:
            p = new TextProp(name);
            ((TextProp) p).setMaxLenth(size);
            break;
          case Types.CLOB:
            p = new LargeTextProp(name);
            break;
          default:
            p = new DynamicSimpleProperty(name);
        }
        if (!name.equals(EntityStore.PARENT)) {
          type.addProperty(p).setDisplayName(new LocaleString(caption(rs, name)));
        }
      }
    }
    try (ResultSet rs = md.getExportedKeys(null, null, table)) {
      while (rs.next()) {
        if (rs.getString("FKCOLUMN_NAME").equalsIgnoreCase(EntityStore.PARENT)) {
          String entry = rs.getString("FKTABLE_NAME");
          EntryType item = new EntryType(entry.toLowerCase());
          read(md, entry, item);
          try (ResultSet t = md.getTables(null, null, entry, null)) {
            t.next();
            type.addProperty(new DynamicCollectionProperty(item.getName(), item)).setDisplayName(new LocaleString(caption(t, item.getName())));
          }
        }
      }
    }
  }

  private static String caption(ResultSet rs, String name) throws SQLException {
    String remarks = rs.getString("REMARKS");
    return remarks == null || remarks.isEmpty() ? name : remarks;
  }

  /** The business app of an entity: in the stand-in, the app of its type. */
  public static String getBizAppNumber(String entityNumber) {
    return getDataEntityType(entityNumber).getAppId();
  }

  public static AppInfo getAppInfo(String appNumber) {
    AppInfo app = DB.query(DBRoute.meta, "SELECT fid, fbizcloudid FROM t_meta_bizapp WHERE fnumber = ?", new Object[] { appNumber },
        rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2)) : null);
    if (app == null) {
      throw new KDException(new ErrorCode("AppNotFound", "App %s was not found."), appNumber);
    }
    app.setNumber(appNumber);
    return app;
  }
}
