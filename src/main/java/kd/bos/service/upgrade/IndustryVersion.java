/*
 * The version gate and version record of an industry package, kept per (isv, product number) in
 * T_BAS_INDUSTRY_VERSION. checkVer refuses a package older than the stored version (first three
 * parts), checkRely needs every product it relies on to be installed at the required version or
 * later, checkUndoVer allows taking back only the stored version, and saveVer writes the version
 * with its captions. A big-table package skips the check and the save, as a standard one does.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

public class IndustryVersion extends AbsractVersion {

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	public IndustryVersion(DeployParam deployParam) {
		super(deployParam);
	}

	@Override
	public boolean checkVer() {
		if (isIgnoreVer()) {
			return true;
		}
		String dbVer = getVer();
		String fullVer = getDeployParam().getFullVer();
		if (!compareVer(fullVer, dbVer)) {
			DeployLog.info(getDeployParam().getTaskId(), fullVer, DeployCategory.Package, String.format(ResManager.loadKDString(
					"升级版本%1$s小于系统版本%2$s，不能升级！", "StandardVersion_0", BOS_MSERVICE_FORM), fullVer, dbVer));
			return false;
		}
		return true;
	}

	@Override
	public boolean checkRely() {
		Map<String, String> relyOn = getDeployParam().getRelyOn();
		if (relyOn == null) {
			return true;
		}
		for (Map.Entry<String, String> rely : relyOn.entrySet()) {
			String dbVer = StandardVersion.BOS_NUMBER.equals(rely.getKey()) || StandardVersion.BIZ_NUMBER.equals(rely.getKey())
					? DBVersion.getVer() : readVer(null, rely.getKey());
			if (!compareRely(rely.getValue(), dbVer)) {
				DeployLog.info(getDeployParam().getTaskId(), getDeployParam().getFullVer(), DeployCategory.Package,
						String.format("rely on %s %s, installed: %s", rely.getKey(), rely.getValue(), dbVer));
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean checkUndoVer() {
		String dbVer = getVer();
		String fullVer = getDeployParam().getFullVer();
		if (comparePartVer(fullVer, dbVer, 3) != 0) {
			DeployLog.info(getDeployParam().getTaskId(), fullVer, DeployCategory.Package, String.format(ResManager.loadKDString(
					"回滚版本%1$s与系统版本%2$s不一致，不能回滚！", "StandardVersion_3", BOS_MSERVICE_FORM), fullVer, dbVer));
			return false;
		}
		return true;
	}

	@Override
	public boolean checkUndoRely() {
		return true;
	}

	@Override
	public void saveVer() {
		if (isIgnoreVer()) {
			return;
		}
		saveIndustryVer();
	}

	@Override
	public String getVer() {
		return readVer(getDeployParam().getIsv(), getDeployParam().getProductNumber());
	}

	/** The stored version of a product (of the isv, when one is given); a blank key is stored as a space. */
	private static String readVer(String isv, String productNumber) {
		if (!DB.exitsTable(DBRoute.meta, "T_BAS_INDUSTRY_VERSION")) {
			return null;
		}
		String sql = "select FVERSION from T_BAS_INDUSTRY_VERSION where FPRODUCTNUMBER = ?" + (isv == null ? "" : " and FISV = ?");
		Object[] params = isv == null ? new Object[] { blank(productNumber) } : new Object[] { blank(productNumber), blank(isv) };
		return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
	}

	private static String blank(String key) {
		return StringUtils.isBlank(key) ? " " : key;
	}

	@Override
	String getPackageType() {
		return PackageType.Industry.getValue();
	}
}
