/*
 * Runs the delete and insert batches of a batch-SQL script on one database route.
 */
package kd.bos.service.upgrade.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

interface IBatchExcutor {
	void batchInsert(long taskId, String fullVer, List<Map<String, Object>> sqlList, DBRoute dbRoute);
}
