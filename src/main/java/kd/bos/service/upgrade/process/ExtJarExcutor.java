/*
 * Stores extension jar files in the T_META_EXT_JAR table chosen for the upgrade strategy. save
 * reads the stored hashes for all given jar names in one query. A jar with no stored hash becomes
 * an insert, and a jar whose stored hash differs from its new CRC32 becomes an update. Both
 * batches then run in one new transaction, and jars with an unchanged hash are left alone.
 */
package kd.bos.service.upgrade.process;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.IDService;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;

class ExtJarExcutor {
    private static final String SQL = "INSERT INTO %s(fid,fnumber,fdescription,fenabled,fjar,fhash,flast_modified_time,flast_modifier,fapp,fisv)values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private UpgradeStrategy upgradeStrategy;

    public ExtJarExcutor(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    protected void save(final List<Map<String, Object>> lstJarInfo) {
        if (lstJarInfo.isEmpty()) {
            return;
        }
        List<String> lstNumber = new ArrayList<String>(16);
        StringBuilder numbers = new StringBuilder();
        //获取jar文件的申明id（name）
        for (int i = 0; i < lstJarInfo.size(); i++) {
            numbers.append("?,");
            lstNumber.add(trim((String) lstJarInfo.get(i).get("name"), 100));
        }
        // Drops the trailing comma, so three jars give '?,?,?' for the IN list.
        numbers = new StringBuilder(numbers.substring(0, numbers.length() - 1));
        String tableName = UpgradeHelper.getTableName("T_META_EXT_JAR", upgradeStrategy);
        String existSql = String.format("SELECT fnumber,fhash FROM %s WHERE fnumber in (", tableName) + numbers + ")";
        // Maps each stored number to its hash text. The handler returns null instead of an empty
        // map when no row matches, and the loop below checks for that.
        Map<String, Object> numberHash = DB.query(DBRoute.meta, existSql, lstNumber.toArray(), new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> map = null;
                while (rs.next()) {
                    if (map == null) {
                        map = new HashMap<>();
                    }
                    map.put(rs.getString(1), rs.getString(2));
                }
                return map;
            }
        });
        List<Object[]> lstInsertParams = null;
        List<Object[]> lstUpdateParams = null;
        for (Map<String, Object> jarInfo : lstJarInfo) {
            String number = (String) jarInfo.get("name");
            String fnumber = trim(number, 100);
            String description = (String) jarInfo.get("desc");
            byte[] jar = (byte[]) jarInfo.get("jar");
            // CRC32 of the jar bytes, a value from 0 to 2^32-1 held in a long, stored as fhash and
            // compared with the stored hash.
            long fhash = getCRC(jar);
            String app = (String) jarInfo.get("app");
            String isv = (String) jarInfo.get("isv");
            Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());

            String hashOld = null;
            if (numberHash != null) {
                Object temp = numberHash.get(fnumber);
                if (temp != null) {
                    hashOld = (String) temp;
                }
            }

            // A missing or blank stored hash counts as a new jar and gets a generated id, enabled
            // flag '1' and the current user as modifier.
            if (StringUtils.isBlank(hashOld)) {
                //不存在则插入
                long fid = IDService.get().genLongId();
                String fdescription = trim(description, 300);
                String fenabled = "1";
                long flast_modifier = getCurrentUserId();
                String fapp = trim(app, 50);
                String fisv = trim(isv,50);
                Object[] params = {fid, fnumber, fdescription, fenabled, jar, fhash, flast_modified_time, flast_modifier, fapp, fisv};
                if (lstInsertParams == null) {
                    lstInsertParams = new ArrayList<>();
                }
                lstInsertParams.add(params);
            } else {

                // 存在，则更新
                long existHash = Long.parseLong(hashOld);
                // Only a changed checksum produces an update, and the update leaves the id,
                // description, app, isv and modifier as stored.
                if (fhash != existHash) {
                    Object[] uParams = {jar, fhash, flast_modified_time, fnumber};
                    if (lstUpdateParams == null) {
                        lstUpdateParams = new ArrayList<>();
                    }
                    lstUpdateParams.add(uParams);
                }
            }
        }
        // Inserts and updates commit together in a new transaction; empty batches are skipped.
        try (TXHandle txHandle = TX.requiresNew()) {
            if (lstInsertParams != null && !lstInsertParams.isEmpty()) {
                String sql = String.format(SQL, tableName);
                DB.executeBatch(DBRoute.meta, sql, lstInsertParams);
            }
            if (lstUpdateParams != null && !lstUpdateParams.isEmpty()) {
                String uSql = String.format("UPDATE %s SET fjar=?,fhash=?,flast_modified_time=? WHERE fnumber=?", tableName);
                DB.executeBatch(DBRoute.meta, uSql, lstUpdateParams);
            }
        }
    }

    private long getCRC(byte[] jar) {
        CRC32 crc = new CRC32();
        crc.update(jar);
        return crc.getValue();
    }

    /**
     * Null or empty text becomes a single space, and text shorter than maxLength is kept. Longer
     * text is cut to maxLength-2 characters plus '..'. For example, a 100-character name with
     * limit 100 becomes 98 characters plus '..', 100 in total.
     */
    private String trim(String s, int maxLength) {
        if (s == null || s.length() == 0) {
            return " ";
        }
        if (s.length() < maxLength) {
            return s;
        }
        return s.substring(0, maxLength - 2) + "..";
    }

    /**
     * A null, empty or non-digit user id yields 0 as the modifier.
     */
    private long getCurrentUserId() {
        String userId = RequestContext.get().getUserId();
        if (isNumber(userId)) {
            return Long.parseLong(userId);
        }
        return 0;
    }

    private boolean isNumber(String userId) {
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        for (int i = 0; i < userId.length(); i++) {
            char c = userId.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

}
