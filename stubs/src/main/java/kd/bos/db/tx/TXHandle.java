/*
 * Stand-in for the host's transaction handle: closing it commits, or rolls back when it was
 * marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
  static final int NEW = 0;
  static final int NONE = 1;
  static final int JOINED = 2;
  final int kind;
  private Connection connection;
  private boolean rollback;

  TXHandle() {
    this(NEW);
  }

  TXHandle(int kind) {
    this.kind = kind;
  }

  public Connection getConnection() throws SQLException {
    if (connection == null) {
      connection = DB.open();
      connection.setAutoCommit(false);
    }
    return connection;
  }

  public void markRollback() {
    rollback = true;
  }

  @Override
  public void close() {
    if (kind == JOINED) {
      return;
    }
    TX.end(this);
    if (connection == null) {
      return;
    }
    try (Connection conn = connection) {
      if (rollback) {
        conn.rollback();
      } else {
        conn.commit();
      }
    } catch (SQLException e) {
      throw new KDException(e, new ErrorCode("sql", e.getMessage()));
    }
  }
}
