/*
 * Checks and records the standard package version against the version stored in the metadata
 * database. checkVer lets an upgrade proceed only when compareVer accepts the full version against
 * the stored one. checkUndoVer lets a rollback proceed only when comparePartVer with depth 3
 * returns 0. Both checks log their outcome to DeployLog under the task id and turn any exception
 * into a logged error and false. saveVer writes the full version to row FID 1 of T_BAS_VERSION.
 * Both dependency checks always pass.
 */
package kd.bos.service.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.util.ExceptionUtils;

public class StandardVersion extends AbsractVersion {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    protected static String ISV = "kingdee";
    protected static String BOS_NUMBER = "cosmic_bos";
    protected static String BIZ_NUMBER = "cosmic_biz";

    public StandardVersion(DeployParam deployParam) {
        super(deployParam);
    }

    @Override
    public boolean checkVer() {
        // An ignored version passes without reading the database; saveVer skips writing under the
        // same flag.
        if (isIgnoreVer()) {
            return true;
        }
        try {
            String dbVer = this.getVer();
            String fullVer = this.getDeployParam().getFullVer();

            // The argument order matters: the incoming full version first, the stored version
            // second.
            if (!this.compareVer(fullVer, dbVer)) {
                String msg = String.format(ResManager.loadKDString("升级版本%1$s小于系统版本%2$s，不能升级！", "StandardVersion_0", BOS_MSERVICE_FORM), fullVer,
                        dbVer);
                DeployLog.info(this.getDeployParam().getTaskId(), fullVer, DeployCategory.Package, msg);
                return false;
            }

            DeployLog.info(this.getDeployParam().getTaskId(), fullVer, DeployCategory.Package,
                    ResManager.loadKDString("Standard Version 校验通过...", "StandardVersion_1", BOS_MSERVICE_FORM));
            return true;
        } catch (Exception e) {
            String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            String msg = String.format(ResManager.loadKDString("检查版本出错，堆栈：%s", "StandardVersion_2", BOS_MSERVICE_FORM), stackMsg);
            DeployLog.error(this.getDeployParam().getTaskId(), this.getDeployParam().getFullVer(), DeployCategory.Package, msg, e);
            return false;
        }
    }

    @Override
    public boolean checkRely() {
        // No dependency check is made for standard packages.
        return true;
    }

    @Override
    public boolean checkUndoVer() {
        try {
            String dbVer = this.getVer();
            String fullVer = this.getDeployParam().getFullVer();

            //如果两者不相等，则校验不通过，返回false
            int result = this.comparePartVer(fullVer, dbVer, 3);
            // Any nonzero comparison, in either direction, blocks the rollback.
            if (result != 0) {
                String msg = String.format(ResManager.loadKDString("回滚版本%1$s与系统版本%2$s不一致，不能回滚！", "StandardVersion_3", BOS_MSERVICE_FORM), fullVer,
                        dbVer);
                DeployLog.info(this.getDeployParam().getTaskId(), fullVer, DeployCategory.Package, msg);
                return false;
            }

            DeployLog.info(this.getDeployParam().getTaskId(), fullVer, DeployCategory.Package,
                    ResManager.loadKDString("Standard Version 校验通过...", "StandardVersion_1", BOS_MSERVICE_FORM));
            return true;
        } catch (Exception e) {
            String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            String msg = String.format(ResManager.loadKDString("检查版本出错，堆栈：%s", "StandardVersion_2", BOS_MSERVICE_FORM), stackMsg);
            DeployLog.error(this.getDeployParam().getTaskId(), this.getDeployParam().getFullVer(), DeployCategory.Package, msg, e);
            return false;
        }
    }

    @Override
    public boolean checkUndoRely() {
        return true;
    }

    @Override
    public void saveVer() {
        // An ignored version is never written, which matches checkVer skipping its comparison.
        if (isIgnoreVer()) {
            return;
        }

        String insVerSql = "insert into T_BAS_VERSION (FID, FDBVERSION, FUPGRADETIME) values(1, ?, getdate());";
        String updVerSql = "update T_BAS_VERSION SET FDBVERSION = ?, FUPGRADETIME = getdate() where FID = 1;";
        // The single value binds to the "?" of whichever statement runs.
        Object[] params = new Object[1];
        params[0] = this.getDeployParam().getFullVer();
        String dbVer = this.getVer();
        // A blank stored version, or one equal to "1.5.0", rebuilds the table; any other value,
        // for example one that passed checkVer, updates row 1 in place.
        if (StringUtils.isBlank(dbVer) || "1.5.0".equals(dbVer)) {
            // Deleting all rows first means the insert cannot clash with an existing FID 1, and
            // the table ends with exactly one row.
            DB.execute(DBRoute.meta, "delete from T_BAS_VERSION;", null);
            DB.execute(DBRoute.meta, insVerSql, params);
        } else {
            DB.execute(DBRoute.meta, updVerSql, params);
        }

        // 若存在“多行业”版本，则保存行业版本
        if (DB.exitsTable(DBRoute.meta, "T_BAS_INDUSTRY_VERSION")) {
            saveIndustryVer();
        }
    }

    @Override
    public String getVer() {
        // The checks and saveVer all read the stored version through DBVersion, so they see the
        // same value.
        return DBVersion.getVer();
    }

    @Override
	public String getPackageType() {
        // Reports the Standard package type defined in AbsractVersion.
        return AbsractVersion.PackageType.Standard.getValue();
    }
}
