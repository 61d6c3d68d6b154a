/*
 * Scheduled task that removes deploy-log rows in t_log_deploy that are older than a configurable
 * number of months. execute applies optional overrides from the task parameters, stops if the
 * month count or the pass limit is not positive, and otherwise runs doClearUp. doClearUp counts
 * the rows before the cutoff and works out how many passes are needed. Each pass selects up to
 * batchSize ids before the cutoff and deletes them by id in a JDBC batch.
 */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;

/**
 * 自动清理部署日志数据（删除浪费存储空间的垃圾数据）
 *
 */
public class AutoClearDeployLogTask extends AbstractTask {

    private final Log log = LogFactory.getLog(AutoClearDeployLogTask.class);

    /**
     * 保留的部署日志月份数
     */
    private int deleteBeforeMonth = 24;
    /**
     * 单次分批处理量
     */
    private int batchSize = 10000;

    /**
     * 单次删除的批次数
     */
    private int batchDeleteCount = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("AutoClearDeployLogTask begin clear task");
        init(params);
        if (deleteBeforeMonth <= 0 || batchDeleteCount <= 0) {
            log.info("AutoClearDeployLogTask end execute,because of deleteBeforeMonth = {},batchDeleteCount = {}",deleteBeforeMonth,batchDeleteCount);
            return;
        }
        doClearUp();

    }

    private void init(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        // Values are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException instead of falling back to the default.
        if (StringUtils.isNotBlank(params.get("deleteBeforeMonth"))) {
            deleteBeforeMonth = Integer.parseInt(String.valueOf(params.get("deleteBeforeMonth")));
        }
        if (StringUtils.isNotBlank(params.get("batchSize"))) {
            int size = Integer.parseInt(String.valueOf(params.get("batchSize")));
            if (size > 0) {
                batchSize = size;
            }
        }
        if (StringUtils.isNotBlank(params.get("batchDeleteCount"))) {
            batchDeleteCount = Integer.parseInt(String.valueOf(params.get("batchDeleteCount")));
        }

    }

    private void doClearUp() {
        //计算需要删除的日志数据
        int beforeMonth = -deleteBeforeMonth;
        // The cutoff is computed once from the current time, so every pass uses the same date.
        Date deleteDate = KDDateUtils.addMonths(new Date(), beforeMonth);
        String countSql = "select count(fid) from t_log_deploy where fdatetime < ?";
        SqlParameter[] countParams = new SqlParameter[1];
        countParams[0] = new SqlParameter(":FDATETIME", java.sql.Types.TIMESTAMP, deleteDate);
        long count = DB.query(DBRoute.log, countSql, countParams, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
        if(count == 0){
            return;
        }

        // One extra pass is added for the remainder. For example, 25000 rows with batchSize 10000
        // give 25000/10000 + 1 = 3 passes, capped by batchDeleteCount.
        long times = count/batchSize + 1;
        if(times > batchDeleteCount){
            times = batchDeleteCount;
        }

        String queryIdSQL = String.format( "select top %d fid from t_log_deploy where fdatetime < ?", batchSize);
        SqlParameter[] parameters = new SqlParameter[1];
        parameters[0] = new SqlParameter(":FDATETIME", java.sql.Types.TIMESTAMP, deleteDate);
        long i = 1;
        while (i <= times){
            // Each pass queries again rather than paging, because the previous pass's rows are
            // already gone. An empty result only skips the delete, and the loop still runs all the
            // planned passes.
            List<Long> deleteIds = DB.query(DBRoute.log, queryIdSQL, parameters, rs ->{
                List<Long> temp = new ArrayList<>(8);
                while (rs.next()){
                    temp.add(rs.getLong("fid"));
                }
                return temp;
            });
            if(!deleteIds.isEmpty()){
                deleteDeployLog(deleteIds);
            }
            i++;

        }
    }

    private void deleteDeployLog(List<Long> ids){
        // One statement per id, sent together through DB.executeBatch on the log route.
        String deleteSQL = "delete from t_log_deploy where fid = ?";
        List<Object[]> paramList =new ArrayList<>(ids.size());
        for (Long id : ids) {
            paramList.add(new Object[]{id});
        }
        DB.executeBatch(DBRoute.log, deleteSQL, paramList);
    }

}
