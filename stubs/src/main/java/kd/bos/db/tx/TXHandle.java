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
  private Connection connection;
  private boolean rollback;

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
