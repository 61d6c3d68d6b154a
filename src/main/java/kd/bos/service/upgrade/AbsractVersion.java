/*
 * Base class for deploy-package version handling: subclasses decide how versions are checked,
 * saved and undone, and this class supplies shared helpers. comparePartVer and compareVer compare
 * dotted numeric versions component by component, and compareRely checks a required version
 * against an installed one. saveIndustryVer writes the package's row in T_BAS_INDUSTRY_VERSION on
 * the meta route. saveVerCaption then writes one caption row per product name in
 * T_BAS_VERSIONCAPTION, keyed by that row's id, and finally the IndustryVersionService caches are
 * cleared. The DeployParam held here is the shared state all of these read.
 */
package kd.bos.service.upgrade;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.util.StringUtils;

/**
 * 部署包的版本信息抽象类, 部署包的类型不同, 包版本的保存方式不同
 */
public abstract class AbsractVersion {

    private static Log log = LogFactory.getLog(AbsractVersion.class);

    /**
     * Supplies versions, isv, product number and captions to every helper below, and can be
     * replaced through setDeployParam.
     */
    protected DeployParam deployParam;

    private static final String T_BAS_INDUSTRY_VERSION = "T_BAS_INDUSTRY_VERSION";

    private static final String T_BAS_VERSIONCAPTION = "T_BAS_VERSIONCAPTION";

    /**
     * 部署包为大表包时为true
     */
    private boolean isIgnoreVer = false;

    protected boolean isIgnoreVer() {
        return isIgnoreVer;
    }

    /**
     * The big-table flag is read only here, so a later setDeployParam does not change isIgnoreVer.
     */
    public AbsractVersion(DeployParam deployParam) {
        this.deployParam = deployParam;
        if (this.deployParam.isBigTablePack()) {
            this.isIgnoreVer = true;
        }
    }

    /**
     * 校验待部署的包版本与当前数据库中包版本是否兼容
     * 
     * @return 若当前版本允许部署, 则返回true
     */
    public abstract boolean checkVer();

    /**
     * 校验包依赖
     */
    public abstract boolean checkRely();

    /**
     * 保存包版本信息
     */
    public abstract void saveVer();

    /**
     * 获取部署包的版本
     */
    public abstract String getVer();

    /**
     * 部署包类型，是标准包、行业包或二开包。
     * 
     * @return 标准包时返回1，行业包时返回2，二开包时返回3
     */
    abstract String getPackageType();

    /**
     * 可以卸载
     */
    public abstract boolean checkUndoVer();

    /**
     * 可以卸载
     */
    public abstract boolean checkUndoRely();

    /**
     * 比较两个版本号前三位的大小,version格式类似如:7.3.3.1500
     * @return true: fullVer >= dbVer   , false: fullVer < dbVer
     */
    protected boolean compareVer(String fullVer, String dbVer) {
        // Only the first three components count, so the fourth is ignored. For example, 7.3.3.1500
        // against 7.3.3.1600 gives 0 and returns true.
        int result = comparePartVer(fullVer, dbVer, 3);
        if (result >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 比较两个部分版本号大小 部分版本:7.2.4.1500 7.2.4 7.2 7
     * 
     * @param part 比较的前几位
     * @return part = 0这表示比较所有 1 - fullVer > dbVer 0  -fullVer = dbVer -1 -fullVer < dbVer
     */
    protected int comparePartVer(String fullVer, String dbVer, int part) {
        // A blank version ranks below any non-blank one, and two blanks are equal.
        if (StringUtils.isBlank(dbVer) && StringUtils.isBlank(fullVer)) {
            return 0;
        }
        if (StringUtils.isBlank(dbVer)) {
            return 1;
        }
        if (StringUtils.isBlank(fullVer)) {
            return -1;
        }
        // Every dot-separated part must be an integer, or Integer.parseInt throws
        // NumberFormatException.
        String[] verStrs = fullVer.split("\\.");
        Integer[] intVers = new Integer[verStrs.length];
        for (int i = 0; i < verStrs.length; i++) {
            intVers[i] = Integer.parseInt(verStrs[i]);
        }
        String[] dbVerStrs = dbVer.split("\\.");
        int length = dbVerStrs.length;
        // The database array takes the longer of the two lengths. Positions past the end of either
        // version count as 0, so 7.3.3.1500 against 7.3 is compared as if the latter were 7.3.0.0.
        if (verStrs.length > dbVerStrs.length) {
            length = verStrs.length;
        }
        Integer[] intDbVers = new Integer[length];
        for (int i = 0; i < length; i++) {
            if (i >= dbVerStrs.length) {
                // 参数导致，若参数的版本是非4位填充0
                intDbVers[i] = 0;
            } else {
                intDbVers[i] = Integer.parseInt(dbVerStrs[i]);
            }
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            if (part != 0 && part == i) {
                break;
            }
            int ver = i < intVers.length ? intVers[i] : 0;
            if (ver > intDbVers[i]) {
                result = 1;
                break;
            } else if (ver < intDbVers[i]) {
                result = -1;
                break;
            }
        }
        return result;
    }

    // 主要是部署包之间的内部依赖版本
    protected boolean compareRely(String relyVer, String dbVer) {
        // A blank installed version never satisfies a dependency, while a blank required version
        // always does.
        if (StringUtils.isBlank(dbVer)) {
            return false;
        }
        if (StringUtils.isBlank(relyVer)) {
            return true;
        }
        String[] verStrs = relyVer.split("\\.");
        // At least three parts each, so missing trailing parts of either version count as 0.
        int[] intVers = new int[Math.max(verStrs.length, 3)];
        for (int i = 0; i < verStrs.length; i++) {
            intVers[i] = Integer.parseInt(verStrs[i]);
        }
        String[] dbVerStrs = dbVer.split("\\.");

        int length = dbVerStrs.length;
        if (verStrs.length > dbVerStrs.length) {
            length = verStrs.length;
        }
        int[] intDbVers = new int[Math.max(length, 3)];
        // Uses the same zero padding as comparePartVer, so missing trailing parts of the installed
        // version count as 0.
        for (int i = 0; i < verStrs.length; i++) {
            if (i >= dbVerStrs.length) {
                // 参数导致，若参数的版本是非4位填充0
                intDbVers[i] = 0;
            } else {
                intDbVers[i] = Integer.parseInt(dbVerStrs[i]);
            }
        }
        // Returns true when the required version is at most the installed one, comparing major,
        // then minor, then the third part; any fourth part is ignored. Required 7.2.4 with
        // installed 7.3.0 is true at the minor step, while required 7.3.5 with installed 7.3.4 is
        // false.
        if (intVers[0] < intDbVers[0]) {
            return true;
        }
        if (intVers[0] == intDbVers[0] && intVers[1] < intDbVers[1]) {
            return true;
        }
        if (intVers[0] == intDbVers[0] && intVers[1] == intDbVers[1] && intVers[2] <= intDbVers[2]) {
            return true;
        }
        return false;
    }

    /**
     * Inserts or updates the version row for this isv and product number, then syncs its captions
     * and clears the version caches.
     */
    protected void saveIndustryVer() {
        DeployParam param = getDeployParam();
        // A blank isv or product number is stored and looked up as a single space, so the lookup,
        // the insert and the update all use the same keys.
        String isv = kd.bos.dataentity.utils.StringUtils.isBlank(param.getIsv()) ? " " : param.getIsv();
        String productNumber = kd.bos.dataentity.utils.StringUtils.isBlank(param.getProductNumber()) ? " " : param.getProductNumber();
        Map<String, Object> verMap = getVerMap(isv, productNumber);
        // getVerMap returns an empty map when no row exists, so the version is null and the insert
        // branch runs. A row whose FVERSION is blank also goes to insert.
        String industryVer = verMap == null ? "" : (String) verMap.get("version");
        long id = verMap == null || verMap.get("id") == null ? 0L : (Long) verMap.get("id");
        String oldProductName = verMap == null || verMap.get("productName") == null ? " " : (String) verMap.get("productName");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(industryVer)) {
            // 版本号新增
            String insIndustryVerSql =
                "insert into " + T_BAS_INDUSTRY_VERSION + " (FID, FISV, FPRODUCTNUMBER, FVERSION, FPRODUCTNAME, FUPGRADETIME, FPRODUCTTYPE, FFULLVERSION) values(?, ?, ?, ?, ?, getdate(), ?, ?);";
            Object[] insIndustryParams = new Object[7];
            // A new id is generated for the new row, and it is later passed to saveVerCaption so
            // the caption rows link to it.
            id = DB.genGlobalLongId();
            insIndustryParams[0] = id;
            insIndustryParams[1] = isv;
            insIndustryParams[2] = productNumber;
            insIndustryParams[3] = param.getFullVer();
            insIndustryParams[4] = param.getProductName();
            insIndustryParams[5] = getPackageType();
            insIndustryParams[6] = param.getInnerFullVer();
            // Rows for the pair are deleted before the insert, so the pair ends up with one row.
            String delIndustryVerSql = "delete from " + T_BAS_INDUSTRY_VERSION + " where FISV = ? and FPRODUCTNUMBER = ? ;";
            Object[] delIndustryParams = new Object[2];
            delIndustryParams[0] = isv;
            delIndustryParams[1] = productNumber;
            DB.execute(DBRoute.meta, delIndustryVerSql, delIndustryParams);
            DB.execute(DBRoute.meta, insIndustryVerSql, insIndustryParams);
        } else {
            // 版本号修改
            String UpdIndustryVerSql = "update " + T_BAS_INDUSTRY_VERSION
                + " set FVERSION = ?, FUPGRADETIME = getdate(), FFULLVERSION = ?, FPRODUCTNAME = ? where FPRODUCTNUMBER = ? and FISV = ?;";
            Object[] updIndustryParams = new Object[5];
            updIndustryParams[0] = param.getFullVer();
            updIndustryParams[1] = param.getInnerFullVer();
            // A blank product name in this package keeps the stored name instead of overwriting
            // it.
            updIndustryParams[2] = kd.bos.dataentity.utils.StringUtils.isNotBlank(param.getProductName()) ? param.getProductName() : oldProductName;
            updIndustryParams[3] = productNumber;
            updIndustryParams[4] = isv;
            DB.execute(DBRoute.meta, UpdIndustryVerSql, updIndustryParams);
        }
        // 保存版本号对应的产品标识信息
        saveVerCaption(id);
        // 清理版本号缓存
        IndustryVersionService.clearCache(productNumber, isv);
        // 清理版本号+产品标识缓存
        Map<String, String> verCaption = getDeployParam().getVerCaption();
        // Caption caches are keyed by product name, so when there are no captions only the entry
        // with an empty name is cleared.
        if (verCaption == null || verCaption.isEmpty()) {
            IndustryVersionService.clearCache(productNumber, isv, "");
        } else {
            for (Map.Entry<String, String> entry : verCaption.entrySet()) {
                String productName = entry.getKey();
                IndustryVersionService.clearCache(productNumber, isv, productName);
            }
        }
    }

    private void saveVerCaption(long id) {
        // When no row id was found, captions are written under a newly generated id.
        if (id == 0) {
            id = DB.genGlobalLongId();
        }
        // 解析产品标识列表，并插入、修改或删除版本号-产品标识表
        Map<String, String> verCaption = getDeployParam().getVerCaption();
        if (verCaption == null || verCaption.isEmpty()) {
            log.info("verCaption is empty.");
            return;
        }
        for (Map.Entry<String, String> entry : verCaption.entrySet()) {
            String productName = entry.getKey();
            String caption = entry.getValue();
            // getCaptionMap returns an empty map when no row matches, so the name is blank and the
            // insert branch runs.
            Map<String, Object> verMap = getCaptionMap(id, productName);
            String name = verMap == null ? "" : (String) verMap.get("productName");
            log.info(String.format("verCaption productName:%s, caption:%s begin save.", name, caption));
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                // 修改版本号-产品标识
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(caption)) { // 本次部署包标识不再对应产品标识，标识为空，不修改。
                    String UpdVerCaptionSql = "update " + T_BAS_VERSIONCAPTION + " set FCAPTION = ? where FPRODUCTNAME = ? and FID = ?;";
                    Object[] updCaptionParams = new Object[3];
                    updCaptionParams[0] = caption;
                    updCaptionParams[1] = productName;
                    updCaptionParams[2] = id;
                    DB.execute(DBRoute.meta, UpdVerCaptionSql, updCaptionParams);
                }
            } else {
                // 新增版本号-产品标识
                String insVerCaptionSql = "insert into " + T_BAS_VERSIONCAPTION + " (FID, FPRODUCTNAME, FCAPTION) values(?, ?, ?);";
                Object[] insCaptionParams = new Object[3];
                insCaptionParams[0] = id;
                insCaptionParams[1] = productName;
                insCaptionParams[2] = caption;
                // Deleting before inserting keeps at most one caption row per id and product name.
                String delVerCaptionSql = "delete from " + T_BAS_VERSIONCAPTION + " where FID = ? and FPRODUCTNAME = ? ;";
                Object[] delCaptionParams = new Object[2];
                delCaptionParams[0] = id;
                delCaptionParams[1] = productName;
                DB.execute(DBRoute.meta, delVerCaptionSql, delCaptionParams);
                DB.execute(DBRoute.meta, insVerCaptionSql, insCaptionParams);
            }
        }
        log.info("verCaption end save.");
    }

    private Map<String, Object> getCaptionMap(long id, String productName) {
        String sql = String.format("select FID,FPRODUCTNAME,FCAPTION from %s where FPRODUCTNAME = ? and FID = ?", T_BAS_VERSIONCAPTION);
        SqlParameter[] params = new SqlParameter[] {new SqlParameter("FPRODUCTNAME", java.sql.Types.NVARCHAR, productName), new SqlParameter("FID", java.sql.Types.BIGINT, id)};
        // Only the first matching row is read, because the break skips the rest. The method
        // returns an empty map, never null, when nothing matches.
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, Object>>() {

            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> verMap = new HashMap<String, Object>(3);
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String productName = rs.getString(2);
                    String caption = rs.getString(3);
                    verMap.put("id", id);
                    verMap.put("productName", productName);
                    verMap.put("caption", caption);
                    break;
                }
                return verMap;
            }
        });
    }

    private Map<String, Object> getVerMap(String isv, String productNumber) {
        String sql = String.format("select FID,FVERSION,FPRODUCTNAME from %s where FPRODUCTNUMBER = ? and FISV = ?", T_BAS_INDUSTRY_VERSION);
        SqlParameter[] params =
            new SqlParameter[] {new SqlParameter("FPRODUCTNUMBER", java.sql.Types.VARCHAR, productNumber), new SqlParameter("FISV", java.sql.Types.VARCHAR, isv)};
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, Object>>() {

            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                // As in getCaptionMap, only the first row is kept, and an empty map comes back
                // when nothing matches.
                Map<String, Object> verMap = new HashMap<String, Object>(2);
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String version = rs.getString(2);
                    String productName = rs.getString(3);
                    verMap.put("id", id);
                    verMap.put("version", version);
                    verMap.put("productName", productName);
                    break;
                }
                return verMap;

            }
        });

    }

    public DeployParam getDeployParam() {
        return deployParam;
    }

    public void setDeployParam(DeployParam deployParam) {
        this.deployParam = deployParam;
    }

    /**
     * Standard is 1, Industry is 2 and Secondry is 3, matching the codes documented for
     * getPackageType.
     */
    enum PackageType {
        Standard("1"), Industry("2"), Secondry("3");
        private String val;

        private PackageType(String val) {
            this.val = val;
        }

        public String getValue() {
            return this.val;
        }

    }

}
