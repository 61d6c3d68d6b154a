/*
 * Stand-in for the host's sharding (XDB) error codes.
 */
package kd.bos.exception;

public class XDBErrorCode {
  public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("xdb.sqlRWTimeOut", "%s");
  public static final ErrorCode xdbMultiDBWrited = new ErrorCode("xdb.multiDBWrited", "%s");
  public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode("xdb.deleteShardingColumn", "%s");
  public static final ErrorCode xdbUpdateShardingColumn = new ErrorCode("xdb.updateShardingColumn", "%s");
  public static final ErrorCode xdbRenameTable = new ErrorCode("xdb.renameTable", "%s");
  public static final ErrorCode xdbDeleteShardingTable = new ErrorCode("xdb.deleteShardingTable", "%s");
}
