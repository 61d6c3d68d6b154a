/*
 * Deploys a serialized DeployMetadata package in stages. It skips versions that are already
 * stored, then runs before-deploy extension plugins that may cancel or annotate the deploy. Next
 * it records form number changes, and finally it rewrites every design meta in the package under a
 * distributed lock and a new transaction. The caller fills versionMap before deploy;
 * numChangedList and message collect results on the instance and are exposed through getters. The
 * returned id is the master id when one is set, otherwise the package id, and null means the
 * deploy was skipped or cancelled.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployMetadataBinder;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.cache.LangResourceCache;
import kd.bos.metadata.upgrade.predata.PrepData;
import kd.bos.metadata.upgrade.predata.PrepDataDao;
import kd.bos.metadata.upgrade.predata.PrepDataType;
import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.service.upgrade.deploy.extplugin.DefDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.DeployBeforeArgs;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.IPluginProxyUtil;
import kd.bos.service.upgrade.deploy.extplugin.PluginProxyImpl;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

/**
 * 部署元数据
 * 
 *
 */
public class DeployMetaStrategy extends AbstractMetaDeployStrategy<String> {
	private static final Log log = LogFactory.getLog(DeployMetaStrategy.class);
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	/**
	 * One binder instance is shared by every strategy instance through getDcBinder.
	 */
	protected static final DeployMetadataBinder binder = new DeployMetadataBinder();
	/**
	 * 元数据ID,版本对应表
	 */
	private Map<String, Long> versionMap = new HashMap<>(16);

	/**
	 * 编码变更的页面标识，旧编码与新编码成对存放
	 */
	private List<String> numChangedList = new ArrayList<>(10);

	/**
	 * 元数据版本一致时信息
	 */
	private String message;

	/**
	 * Builds the proxy that runs the IDeployMetaSubPlugin callbacks around the default plugin.
	 */
	private final IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();

	public Map<String, Long> getVersionMap() {
		return versionMap;
	}

	public void setVersionMap(Map<String, Long> versionMap) {
		this.versionMap = versionMap;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getNumChangedList() {
		return numChangedList;
	}

	public void setNumChangedList(List<String> numChangedList) {
		this.numChangedList = numChangedList;
	}

	@Override
	protected DcBinder getDcBinder() {
		return binder;
	}

	@Override
	public String deploy(String content) {
		// This first parse only feeds the version check, the plugins and the number change list;
		// deployMetadata(String) parses the content again before saving.
		DeployMetadata deployNew = (DeployMetadata) getSerializer().deserializeFromString(content, null);

		// An id missing from versionMap always deploys. For example, stored version 5 against
		// package version 5 is skipped with a message, while package version 6 deploys.
		Long oldVer = versionMap.get(deployNew.getId());
		if (oldVer != null && deployNew.getVersion() == oldVer) {
			// 如果2个版本一致,退出
			message = String.format(
					ResManager.loadKDString("dym file : %s 元数据版本与数据中心一致，不重复执行 ", "DeployDataModel_12",
							BOS_MSERVICE_FORM),
					fileName);
			return null;
		}

		// 支持扩展
		DeployBeforeArgs beforeArgs = new DeployBeforeArgs(deployNew);
		beforeArgs.setUpgradeStrategy(this.getUpgradeStrategy());

		IDeployMetaSubPlugin defDeployMetaSubPlugin = new DefDeployMetaSubPlugin();
		// 构造代理
		PluginProxy<IDeployMetaSubPlugin> pluginProxy = pluginProxyUtil.create(defDeployMetaSubPlugin,
				IDeployMetaSubPlugin.class);
		// 执行回调方法
		pluginProxy.callBefore(plugin -> {
			plugin.beforeDeploy(beforeArgs);
			return null;
		});

		// A cancel is logged as info rather than as an error, and returns null without touching
		// numChangedList or the database.
		if (beforeArgs.isCancel()) {
			DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Dym, String.format(
					ResManager.loadKDString("元数据:%1$s检查不通过取消执行，原因：%2$s", "DeployDataModel_20",
							BOS_MSERVICE_FORM),
					fileName, beforeArgs.getMessage()));
			return null;
		}
		if (StringUtils.isNotBlank(beforeArgs.getMessage())) {
			DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Dym,
					String.format(
							ResManager.loadKDString("%1$s元数据检查:%2$s", "DeployDataModel_21",
									BOS_MSERVICE_FORM),
							fileName, beforeArgs.getMessage()));
		}

		// 记录变更页面编码
		this.addNumberChangeList(deployNew, numChangedList);

		// 返回部署的元数据id
		return this.deployMetadata(content);
	}

	/**
	 * Compares the stored number of the package id with the number of each non-entity DesignMeta,
	 * ignoring case. For example, stored "bd_a" and new "bd_b" append "bd_a" and then "bd_b",
	 * while new "BD_A" appends nothing. A blank stored or new number records nothing.
	 */
	private void addNumberChangeList(DeployMetadata deployNew, List<String> numChangedList) {
		MetadataReader reader = new MetadataReader();
		// 使用当前升级类型
		reader.setUpgradeStrategy(this.upgradeStrategy);
		String oldNumber = reader.getNumberById(deployNew.getId());
		for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
			if (designMeta instanceof DesignMeta && !(designMeta instanceof DesignEntityMeta)) {
				String newNumber = designMeta.getNumber();
				if (StringUtils.isNotBlank(oldNumber) && StringUtils.isNotBlank(newNumber)
						&& !newNumber.equalsIgnoreCase(oldNumber)) {
					numChangedList.add(oldNumber);
					numChangedList.add(newNumber);

				}
			}
		}
	}

	protected String deployMetadata(String content) {
		DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
		// 反序列化时忽略数据中实体和属性的PK值，使用类型中的PK进行重新赋值
		serializer.setColloctionIgnorePKValue(true);
		DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
		return this.deployMetadata(deployNew);

	}

	protected String deployMetadata(DeployMetadata deployNew) {
		String formId = deployNew.getId();
		// The lock key combines the current account and the form id, so concurrent deploys of the
		// same form in one account contend for a single lock.
		try (DLock lock = DLock
				.create("/DeployMetaStrategy/deployMetadata/" + RequestContext.get().getAccountId() + "/"
						+ formId.replace("/", "aaaaaa"))
				.fastMode()) {
			try {
				// A caller that fails tryLock blocks until the holder releases the lock. It then
				// returns the id without deploying anything itself.
				if (lock.tryLock()) {
					// 待部署的元数据列表
					List<AbstractDesignMeta> designDatas = deployNew.getDesignMetas();
					// A new transaction keeps these writes separate from any transaction the
					// caller holds; any throwable below marks it for rollback.
					try (TXHandle h = TX.requiresNew()) {

						try {
							// 开启多语言时不生效
							if (!deployNew.isMultilanguage()) {
								String bizUnitid = deployNew.getBizunitId();
								String bizAppid = deployNew.getBizappId();
								// Both ids must be non-empty. The relation row is then rewritten,
								// and only form and entity metas receive the bizapp id.
								if (StringUtils.isNotEmpty(bizUnitid) && StringUtils.isNotEmpty(bizAppid)) {
									// 在单元与页面关系表中加记录
									insertPageIntoDevportal(formId, bizUnitid, bizAppid);

									for (AbstractDesignMeta dmeta : designDatas) {
										// 表单和实体元数据关联业务应用
										if (dmeta instanceof DesignFormMeta || dmeta instanceof DesignEntityMeta) {
											((DesignMeta) dmeta).setBizappId(bizAppid);
										}
									}
								}
							}
							// Each meta receives the current upgrade strategy before its
							// deployMetadata runs. Every meta's old rows are deleted before the
							// first save starts.
							for (AbstractDesignMeta dmeta : designDatas) {
								// 设置当前的升级类型
								dmeta.setUpgradeStrategy(this.upgradeStrategy);
								dmeta.deployMetadata();
								// 先删除原有的设计元数据，再统一保存
								deleteDesignMeta(dmeta);
							}

							for (AbstractDesignMeta dmeta : designDatas) {
								saveDesignMeta(dmeta);
							}
							// 保存多语言资源
							if (this.getUpgradeStrategy() instanceof PreUpgradeStrategy) {
								this.saveLangResource(designDatas);
							}
						} catch (Throwable e) {
							h.markRollback();
							// KDException and OrmException are rethrown unchanged; anything else
							// is wrapped with the SQL error code and the deploy name.
							if (e instanceof KDException) {
								throw (KDException) e;
							} else if (e instanceof OrmException) {
								throw (OrmException) e;
							} else {
								throw new KDException(e, BosErrorCode.sQL,
										String.format(ERROR_STR_SQL, e.getMessage(), this.getDeployName()));
							}
						}
					}
				} else {
					// 抢不到锁，则等待
					lock.lock();
				}
			} finally {
				// unlock runs in both branches, whether the lock was taken by tryLock or by the
				// blocking lock call.
				lock.unlock();
			}
		}
		// For example, a package with master id "m1" and id "f1" returns "m1"; without a master id
		// it returns "f1".
		return (deployNew.getMasterId() == null) ? deployNew.getId() : deployNew.getMasterId();
	}

	/**
	 * Queues a language resource cache record for each DesignFormMetaL whose form belongs to an
	 * app with a non-blank number. Callers must pass a PreUpgradeStrategy, because the upgrade and
	 * task ids are read through that cast.
	 */
	protected void saveLangResource(List<AbstractDesignMeta> designMetas) {
		for (AbstractDesignMeta designMeta : designMetas) {
			if (designMeta instanceof DesignFormMetaL) {
				try {
					String localeId = ((DesignFormMetaL) designMeta).getLocaleId();
					String id = designMeta.getId();
					MetadataReader reader = new MetadataReader();
					reader.setUpgradeStrategy(this.getUpgradeStrategy());
					String appId = reader.getAppIdByFormId(id);
					String number = AppMetadataCache.getAppNumberById(appId);
					if (StringUtils.isNotBlank(number)) {

						PrepData prepData = new PrepData();
						prepData.setPkId(DB.genGlobalLongId());
						prepData.setPrepFileType(PrepFileType.DYM);
						prepData.setPrepDataType(PrepDataType.LANG_RESOURCE_CACHE);
						prepData.setUpgradeId(((PreUpgradeStrategy) this.getUpgradeStrategy()).getUpgradeId());
						prepData.setTaskId(((PreUpgradeStrategy) this.getUpgradeStrategy()).getTaskId());
						prepData.setCreateTime(new Date());
						LangResourceCache resourceCache = new LangResourceCache(id, number, localeId);
						prepData.setData(SerializationUtils.toJsonString(resourceCache));
						PrepDataDao.save(prepData);
					}
				} catch (Exception e) {
					// A failure for one meta is logged and the loop moves on, so language
					// resources never abort the deploy.
					log.error("saveLangResource error", e);
				}
			}
		}
	}

	@Override
	public String getDeployName() {
		return "deployMetadata";
	}

	/**
	 * 在单元与页面关系表中写入表单记录
	 * 
	 * @param formid
	 *            表单ID
	 * @param bizUnitId
	 *            业务单元ID
	 * @param bizAppId
	 *            业务应用ID
	 */
	private void insertPageIntoDevportal(String formid, String bizUnitId, String bizAppId) {
		// 在单元与页面关系表中加记录
		List<SqlObject> list = new ArrayList<>();
		// The table name is resolved through the current upgrade strategy rather than being fixed.
		String tableName = UpgradeHelper.getTableName("T_META_BIZUNITRELFORM", this.getUpgradeStrategy());
		// Deleting by form id before inserting leaves one relation row per form after a redeploy,
		// each with a freshly generated FID.
		String delSql = String.format("delete from %s where FFORMID = ?;", tableName);
		list.add(new SqlObject(delSql, new Object[] { formid }));
		String insertSql = String.format(
				"insert into %s (FID,FBIZAPPID,FBIZUNITID,FFORMID) values (?,?,?,?);", tableName);
		list.add(new SqlObject(insertSql,
				new Object[] { DB.genStringId(tableName), bizAppId, bizUnitId, formid }));

		if (list.size() > 0) {
			try {
				for (SqlObject sqlObject : list) {
					DB.execute(DBRoute.meta, sqlObject.getSql(), sqlObject.getParams());
				}
			} catch (Throwable e) {
				// Any failure, including a failed delete, is wrapped as a SQL KDException, which
				// the caller's transaction then rolls back.
				throw new KDException(e, BosErrorCode.sQL,
						String.format(ERROR_STR_SQL, e.getMessage(), "DeployMetadata"));
			}

		}
	}

}
