/*
 * Runs every batch of a parsed batch script against one database route. For each batch map,
 * batchInsert calls checkSql, then parseColumns, then parseValue on every insert value, and then
 * runs the delete and insert statements through DB.executeBatch inside a new transaction handle.
 * The first batch that fails is logged with its stack trace and the exception is rethrown, so
 * later batches never run.
 */
package kd.bos.service.upgrade.deploy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.util.ExceptionUtils;

class BatchExcutorOne  implements  IBatchExcutor{

    @Override
    public void batchInsert(long taskId, String fullVer, List<Map<String, Object>> sqlList, DBRoute dbRoute) {

        long start = System.currentTimeMillis();

        // Batch numbers start at 1, and index is incremented only after a batch finishes, so the
        // failure log in the catch block names the batch that failed.
        int index = 1;
        // Sum of insParams sizes over all batches, for the final log; it counts the rows handed to
        // the insert statements.
        int totalCount = 0;
        for (Map<String, Object> map : sqlList) {

            try {

                // Throws KDBizException before any parsing if a required key is blank or empty, so
                // the casts and size() calls below can rely on non-null values; the boolean it
                // returns is not used.
                checkSql(map,index);

                String columnStr = (String) map.get("columns");
                // Columns are resolved once per batch and applied to every insert row; a column's
                // index is its position in the comma-separated spec.
                List<DeployBatchSql.Column> columns = parseColumns(columnStr);

                String iSql = (String) map.get("insertSql");
                String dSql = (String) map.get("deleteSql");

                DeployLog.info(taskId, fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("开始执行第%1$s批sql，insert模板：%2$s， delete模板：%3$s", "BatchExcutorOne_0", "bos-mservice-form"), index, iSql, dSql));

                List<List<Object>> delParams = (ArrayList) map.get("delParams");
                List<List<Object>> insParams = (ArrayList) map.get("insParams");



                // checkSql guarantees at least one insert row, so count is never zero here.
                int count = insParams.size();
                totalCount += count;

                DeployLog.info(taskId, fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("本次读取到数据：%1$s条，dbRoute:%2$s", "DeployBatchSql_3", "bos-mservice-form"), count, dbRoute.getRouteKey()));

                long parseStart = System.currentTimeMillis();

                List<Object[]> delIds = new ArrayList<>(1000);
                // Each delete parameter row becomes an Object[] in the order given; unlike the
                // insert rows, no column typing is applied.
                delParams.forEach(param -> {
                    delIds.add(param.toArray(new Object[param.size()]));
                });

                List<Object[]> parseParams = new ArrayList<Object[]>(1000);
                // Rows are rebuilt column by column, and values are picked by column index, so a
                // row with extra trailing values passes on only its first columns.size() values,
                // each converted by the column's type code.
                insParams.forEach(param -> {
                    List<Object> insertParams = new ArrayList<>(param.size());
                    columns.forEach(column -> {
                        int colIdx = column.getIndex();
                        int colType = column.getType();
                        Object value = param.get(colIdx);
                        insertParams.add(parseValue(value, colType));
                    });
                    parseParams.add(insertParams.toArray(new Object[insertParams.size()]));
                });

                long parseParam = System.currentTimeMillis();
                DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("解析参数耗时：%s", "DeployBatchSql_4", "bos-mservice-form"), parseParam - parseStart));

                //保证delete和insert 一批的操作在事务里
                try (TXHandle txHandle = TX.requiresNew()) {
                    // The delete batch always runs before the insert batch under the same
                    // requiresNew handle; an exception from either call leaves the
                    // try-with-resources block and reaches the outer catch.
                    DB.executeBatch(dbRoute, dSql, delIds);
                    long deleteEnd = System.currentTimeMillis();
                    DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("本次批量删除耗时：%s", "DeployBatchSql_5", "bos-mservice-form"), deleteEnd - parseParam));

                    DB.executeBatch(dbRoute, iSql, parseParams);
                    long insertEnd = System.currentTimeMillis();
                    DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("本次批量插入耗时：%s", "DeployBatchSql_6", "bos-mservice-form"), insertEnd - deleteEnd));
                }

                long batchEnd = System.currentTimeMillis();
                DeployLog.info(taskId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("第%1$s批执行结束，耗时：%2$s ms", "DeployBatchSql_7", "bos-mservice-form"), index, batchEnd - parseStart));

                index++;

            } catch (Exception e) {
                // The full stack trace goes to the deploy log before the original exception is
                // rethrown, so the caller sees the real cause and the remaining batches are
                // skipped.
                String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
                DeployLog.info(taskId, fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("第%1$s批执行失败，堆栈：%2$s", "DeployBatchSql_8", "bos-mservice-form"), index, msg));
                throw e;
            }
        }

        long end = System.currentTimeMillis();
        DeployLog.info(taskId, fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("本次脚本执行结束，插入数共：%1$s条，耗时：%2$s ms", "DeployBatchSql_9", "bos-mservice-form"), totalCount, end - start));
    }

    //校验入参是否为空等
    private boolean checkSql(Map<String, Object> map,int index) {
        String columnStr = (String) map.get("columns");
        String iSql = (String) map.get("insertSql");
        String dSql = (String) map.get("deleteSql");

        List<List<Object>> delParams = (ArrayList) map.get("delParams");
        List<List<Object>> insParams = (ArrayList) map.get("insParams");
        String msg = "";
        // Each failed check overwrites msg, so when several keys are missing only the last check's
        // message is thrown; for example, a blank columns spec together with empty insParams
        // reports the insParams message.
        if (StringUtils.isBlank(columnStr)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，colums字段列描述为空。", "DeployBatchSql_11", "bos-mservice-form"), index);
        }
        if (StringUtils.isBlank(iSql)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，insertSql语句为空。", "DeployBatchSql_12", "bos-mservice-form"), index);
        }
        if (StringUtils.isBlank(dSql)) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，deleteSql语句为空。", "DeployBatchSql_13", "bos-mservice-form"), index);
        }
        if (delParams==null || delParams.isEmpty()) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，delParams批量删除参数为空。", "DeployBatchSql_14", "bos-mservice-form"), index);
        }
        if (insParams==null || insParams.isEmpty()) {
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，insParams批量插入参数为空。", "DeployBatchSql_15", "bos-mservice-form"),index);
        }

        if(StringUtils.isNotBlank(msg)){
            throw new KDBizException(msg);
        }

        // 校验colums字段和insParams参数个数是否一致
        String[] columnArr = columnStr.split(",");
        // insParams is known to be non-empty here, so only its first row's width is compared. For
        // example, the spec "fid,fname:date" counts 2 columns, so a first row [1, "a"] passes and
        // a three-value first row throws.
        List<Object> firstRow = insParams==null?new ArrayList<>(0):insParams.get(0);
        int firstRowSize = firstRow == null ? 0 : firstRow.size();
        int columnSize = columnArr == null ? 0 : columnArr.length;
        if(columnSize != firstRowSize){
            msg = String.format(ResManager.loadKDString("批量脚本第%s批不符合规范格式，colums字段列与insParams参数列的个数不匹配。", "DeployBatchSql_16", "bos-mservice-form"), index);
            throw new KDBizException(msg);
        }

        return true;
    }

    /**
     * Converts a raw JSON value to the column's declared type. Code 14 becomes a BigDecimal built
     * from toString, so 12.5 becomes 12.5 and null becomes 0.00. Code 12 is parsed with the
     * pattern below, and blank values are kept as they are. Every other code, including the
     * default 1111, returns the value untouched.
     */
    private Object parseValue(Object value, int colType) {
        switch (colType) {
            //decimal类型
            case 14:
                value = value == null ? new BigDecimal("0.00") : new BigDecimal(value.toString());
                break;
            //datetime类型，按日期格式解析字符串
            case 12:
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    value = StringUtils.isBlank(value) ? value : sFormat.parse(value.toString());
                } catch (ParseException e) {
                    // An unparseable string is wrapped in a RuntimeException, which batchInsert's
                    // catch logs with the batch number and rethrows.
                    throw new RuntimeException(e);
                }
                break;
        }
        return value;
    }

    /**
     * Splits the spec on commas; an entry of the form name:type sets the type, where only date
     * (12) and decimal (14) are recognised and anything else keeps 1111. For example,
     * "fid,fd:date,fa:decimal" yields fid/1111/0, fd/12/1 and fa/14/2. A blank spec returns an
     * empty list.
     */
    private List<DeployBatchSql.Column> parseColumns(String columnStr) {

        List<DeployBatchSql.Column> columns = new ArrayList<>(10);
        if (StringUtils.isBlank(columnStr)) {
            return columns;
        }

        String[] columnArr = columnStr.split(",");
        int index = 0;
        for (String str : columnArr) {

            String name = str;
            int type = 1111;

            if (str.indexOf(":") != -1) {
                String[] array = str.split(":");
                //name
                name = array[0];
                //type
                switch (array[1]) {
                    case "date":
                        type = 12;
                        break;
                    case "decimal":
                        type = 14;
                        break;
                }
            }
            columns.add(new DeployBatchSql.Column(name, type, index));
            index++;
        }
        return columns;
    }
}
