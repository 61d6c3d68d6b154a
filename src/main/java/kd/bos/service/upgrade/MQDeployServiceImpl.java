/*
 * The DM package deploy service. deployDM makes sure the deploy record tables exist, fetches the package at the DM url (an http(s) url or a
 * local zip file), unzips it into a temp folder, reads its datamodel, checks the package version
 * against the stored one, and hands each app (all of them, or those named in appIds) to the data
 * model that the parameters ask for: translating its KSQL scripts into SQL files under tempDir,
 * taking it back (undo), or deploying it, and records each app it deployed or took back. A deploy
 * that ends without errors saves the version; the package record and the temp folder are handled at
 * the end either way. The reply holds
 * success, errors and warnings. A request that carries a uid is deployed only when the MC check
 * (DmCheckUtils) passes it. The service also generates a package's SQL (genDeploySql) and releases
 * or stops the gray deploy of an app group, or drops its backup tables; a group whose name
 * DmCheckUtils.checkAppGroup refuses is answered with result "0". A pre-upgrade request (a pre-upgrade strategy) instead
 * runs its phase on a pool, and the reply only accepts it.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.service.upgrade.deploy.DeplayDataModelBase;
import kd.bos.service.upgrade.deploy.DeployDataModel;
import kd.bos.service.upgrade.deploy.TransKSQLModel;
import kd.bos.service.upgrade.deploy.UndoDataModel;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.UpGradeScript;
import kd.bos.service.upgrade.process.PreUpgradeRunnable;
import kd.bos.threads.ThreadPools;

public class MQDeployServiceImpl extends GenDeploySqlHandler {
	private static final ExecutorService PRE_UPGRADE_POOL = ThreadPools.newExecutorService("PreUpgradePool", 1);

	@Override
	public Map<String, Object> genDeploySql(Map<String, Object> params) {
		return super.genDeploySql(params);
	}

	public Map<String, Object> deployDM(DeployParam param, String uid) throws Exception {
		if (DmCheckUtils.checkDmParam(param, uid)) {
			return deployDM(param);
		}
		Map<String, Object> reply = new HashMap<>(4);
		reply.put("success", false);
		reply.put("error", Collections.singletonList(String.format("taskId:%s, DM param check failed", param.getTaskId())));
		reply.put("warn", Collections.emptyList());
		return reply;
	}

	public Map<String, Object> releaseGray(DeployParam param) {
		return DmCheckUtils.checkAppGroup(param.getAppGroup()) ? new DeployDataModel().releaseGray(param) : badGroup(param.getAppGroup());
	}

	public Map<String, Object> stopGray(DeployParam param) {
		return DmCheckUtils.checkAppGroup(param.getAppGroup()) ? new DeployDataModel().stopGray(param) : badGroup(param.getAppGroup());
	}

	public Map<String, Object> dropGrayBackTable(Map<String, Object> param) {
		Object appGroup = param.get("appGroup");
		if (!DmCheckUtils.checkAppGroup(appGroup)) {
			return badGroup(appGroup);
		}
		DeployDataModel model = new DeployDataModel();
		model.setAppGroup((String) appGroup);
		model.dropGrayBackTable(param);
		Map<String, Object> reply = new HashMap<>(2);
		reply.put("result", "1");
		reply.put("message", "drop gray back table finish");
		return reply;
	}

	private static Map<String, Object> badGroup(Object appGroup) {
		Map<String, Object> reply = new HashMap<>(2);
		reply.put("result", "0");
		reply.put("message", String.format("invalid app group: %s", appGroup));
		return reply;
	}

	public Map<String, Object> deployDM(DeployParam param) throws Exception {
		if (param.getUpgradeStrategy() instanceof PreUpgradeStrategy) {
			PRE_UPGRADE_POOL.execute(new PreUpgradeRunnable(param, ((PreUpgradeStrategy) param.getUpgradeStrategy()).getUpgradeId(), RequestContext.get()));
			return Collections.singletonMap("success", true);
		}
		DeployResult result = new DeployResult();
		DeployState state = new DeployState(param.getTaskId());
		state.setDeployInstanceId(Instance.getInstanceId());
		File dir = createTempDir("deployDM-");
		DeployInfo info = null;
		try {
			DeployInfo.checkCreateTable();
			DeployAppInfo.checkCreateTable();
			DeployScriptInfo.checkCreateTable();
			UpGradeScript.executeScript();
			if (StringUtils.isNotBlank(param.getAppGroup()) && !DmCheckUtils.checkAppGroup(param.getAppGroup())) {
				throw new KDBizException(String.format("invalid app group: %s", param.getAppGroup()));
			}
			fetch(param.getDmUrl(), dir);
			XmlFileHandler handler = new XmlFileHandler(param.getTaskId(), param.getFullVer());
			handler.setIsv(param.getIsv());
			handler.setUndo(param.isUndo());
			handler.readXml(new File(dir, "datamodel").getPath());
			info = handler.getDeployInfo();
			DeplayDataModelBase model = param.isTransSqlOnly() ? new TransKSQLModel(param.getTempDir())
					: param.isUndo() ? new UndoDataModel() : new DeployDataModel();
			model.setDeployState(state);
			model.setAppGroup(param.getAppGroup());
			model.setLocaleId(param.getLocaleId());
			model.setBigTablePack(param.isBigTablePack());
			String productNumber = param.getProductNumber();
			AbsractVersion version = StringUtils.isBlank(productNumber) || "cosmic_bos".equalsIgnoreCase(productNumber)
					|| "cosmic_biz".equalsIgnoreCase(productNumber) ? new StandardVersion(param) : new IndustryVersion(param);
			if (!model.checkVer(version)) {
				result.addError(String.format("version check failed, fullVer:%s, dbVer:%s", param.getFullVer(), version.getVer()));
			} else {
				List<String> appIds = Arrays.asList(param.getAppIds() == null ? new String[0] : param.getAppIds().trim().toLowerCase().split(","));
				for (DeployAppInfo appInfo : info.getApp().values()) {
					if (StringUtils.isBlank(param.getAppIds()) || appIds.contains(appInfo.getName())) {
						model.deployByAppId(appInfo, result, param.getCategory());
						if (!param.isTransSqlOnly()) {
							DeployPackageInfo.saveDeployInfo(appInfo, appInfo.getClass());
						}
					}
				}
				if (!param.isTransSqlOnly() && result.getError().isEmpty()) {
					version.saveVer();
				}
			}
		} catch (Exception e) {
			result.addError(e.getMessage());
			DeployLog.error(param.getTaskId(), param.getFullVer(), DeployCategory.Package, DeployLog.getExceptionStackTraceMessage(e), e);
		} finally {
			if (!param.isTransSqlOnly()) {
				if (info == null || !result.getError().isEmpty()) {
					DeployPackageInfo.saveErrorDeployInfo(param.getTaskId(), param.getFullVer(), info);
				} else {
					DeployInfo.saveDeployInfo(info);
				}
			}
			delete(dir);
			state.finish();
		}
		Map<String, Object> reply = new HashMap<>(4);
		reply.put("success", result.getError().isEmpty());
		reply.put("error", result.getError());
		reply.put("warn", result.getWarn());
		return reply;
	}

	public static File createTempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	public static File createTempDirMD5(File dir) {
		dir.mkdirs();
		return dir;
	}

	private static void fetch(String dmUrl, File dir) throws IOException {
		boolean remote = dmUrl.startsWith("http://") || dmUrl.startsWith("https://");
		try (InputStream in = remote ? new URL(dmUrl).openStream() : Files.newInputStream(new File(dmUrl).toPath());
				ZipInputStream zip = new ZipInputStream(in)) {
			Path root = dir.toPath().normalize();
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) {
					throw new IOException("bad zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void delete(File dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
