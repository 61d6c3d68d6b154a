/*
 * Stand-in for the host's database access, handed on to H2 over JDBC. The setting db.url names
 * the database (default: in memory); when it is first opened, schema.sql from the class path
 * declares the tables that the project uses but never creates, and then the SQL file that the
 * setting db.init names, if any, stores the rows for a run. A statement runs in the thread's
 * current transaction (TX), or else on its own. A SqlParameter is bound by its value.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
  private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 10);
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

  private interface Work<T> {
    T apply(PreparedStatement ps) throws Exception;
  }

  private static <T> T run(String sql, Object[] params, Work<T> work) {
    TXHandle tx = TX.current();
    try {
      Connection conn = tx != null ? tx.getConnection() : open();
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        for (int i = 0; params != null && i < params.length; i++) {
          ps.setObject(i + 1, params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i]);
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
