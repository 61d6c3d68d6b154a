/*
 * Stand-in for the host's database access, handed on to H2 over JDBC. The setting db.url names
 * the database (default: in memory); when it is first opened, schema.sql from the class path
 * declares the tables that the project uses but never creates, and then the SQL file that the
 * setting db.init names, if any, stores the rows for a run. A statement runs in the thread's
 * current transaction (TX), or else on its own. A SqlParameter is bound by its value.
 *
 * KSQL, the platform's dialect, is handed on as it is, except for the forms the project uses that
 * H2 lacks: getdate() is the current time, and "IF [NOT] EXISTS (select) statement" runs the
 * statement when the select finds rows (or none). SQL marked with the native-dialect prefix
 * /*dialect*\/ is run as written; the stand-in's database type is H2.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

public class DB {
  private static final String DIALECT = "/*dialect*/";
  private static final Pattern IF_EXISTS = Pattern.compile("(?is)\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(");
  private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
  private static volatile boolean opened;

  public static Connection open() throws SQLException {
    Connection conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"));
    if (!opened) {
      synchronized (DB.class) {
        if (!opened) {
          try (Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            if (System.getProperty("db.init") != null) {
              st.execute("RUNSCRIPT FROM '" + System.getProperty("db.init").replace("'", "''") + "'");
            }
          }
          opened = true;
        }
      }
    }
    return conn;
  }

  /** Routes the thread's reads to a read source; every route is the one database here. */
  public static void beginThreadRead(String routeKey) {
    // one database
  }

  public static void endThreadReadWrite() {
    // one database
  }

  public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
    return query(route, sql, null, handler);
  }

  public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
    return run(sql, params, ps -> {
      try (ResultSet rs = ps.executeQuery()) {
        return handler.handle(rs);
      }
    });
  }

  public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
    return query(route, sql.getSql(), sql.getParams(), handler);
  }

  /** A new id, unique in the running host. */
  public static long genGlobalLongId() {
    return IDS.incrementAndGet();
  }

  public static boolean execute(DBRoute route, String sql) {
    return execute(route, sql, null);
  }

  public static boolean execute(DBRoute route, String sql, Object[] params) {
    return run(sql, params, ps -> {
      ps.execute();
      return true;
    });
  }

  public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
    return query(route, sql, params, rs -> {
      DynamicObjectType type = new DynamicObjectType(algoKey);
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        type.registerSimpleProperty(rs.getMetaData().getColumnLabel(i).toLowerCase());
      }
      List<DynamicObject> rows = new ArrayList<>();
      while (rs.next()) {
        DynamicObject row = new DynamicObject(type);
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.set(type.getProperties().get(i - 1).getName(), rs.getObject(i));
        }
        rows.add(row);
      }
      return new DataSet(rows);
    });
  }

  public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
    for (Object[] params : paramsList) {
      execute(route, sql, params);
    }
  }

  /** Whether the table exists (the host's name keeps its spelling). */
  public static boolean exitsTable(DBRoute route, String table) {
    return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
        new Object[] { table.toUpperCase() }, rs -> rs.next() && rs.getInt(1) > 0);
  }

  public static String genStringId(String table) {
    return Long.toString(genGlobalLongId(), 36).toUpperCase();
  }

  public static DBType getDBType(DBRoute route) {
    return DBType.H2;
  }

  public static QueryTimeout timeout(int seconds) {
    return new QueryTimeout(seconds);
  }

  public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
  }

  /** KSQL in the forms the project uses, as H2 runs it. */
  public static String translate(String sql) {
    if (sql.startsWith(DIALECT)) {
      return sql.substring(DIALECT.length());
    }
    return sql.replaceAll("(?i)getdate\\(\\)", "CURRENT_TIMESTAMP");
  }

  private interface Work<T> {
    T apply(PreparedStatement ps) throws Exception;
  }

  private static <T> T run(String sql, Object[] params, Work<T> work) {
    sql = translate(sql.trim());
    Matcher exists = IF_EXISTS.matcher(sql);
    if (exists.lookingAt()) {
      int depth = 1;
      int end = exists.end();
      while (depth > 0) {
        char c = sql.charAt(end++);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      }
      String select = sql.substring(exists.end(), end - 1);
      boolean found = run(select, null, ps -> {
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next();
        }
      });
      sql = found == (exists.group(1) != null) ? "VALUES 0" : sql.substring(end);
    }
    TXHandle tx = TX.current();
    try {
      Connection conn = tx != null ? tx.getConnection() : open();
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        for (int i = 0; params != null && i < params.length; i++) {
          Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
          ps.setObject(i + 1, value instanceof Character ? value.toString() : value);
        }
        if (QueryTimeout.current() != null) {
          ps.setQueryTimeout(QueryTimeout.current());
        }
        return work.apply(ps);
      } finally {
        if (tx == null) {
          conn.close();
        }
      }
    } catch (Exception e) {
      throw new KDException(e, new ErrorCode("sql", "%s: %s"), e.getMessage(), sql);
    }
  }
}
