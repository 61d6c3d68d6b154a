/*
 * Stand-in for the host's builder of runtime metadata from design metadata, for an app group under
 * an upgrade strategy, which names the design tables it reads (see UpgradeHelper); an app group other
 * than the default one, outside a pre-upgrade, rebuilds from and into the group's copies of the
 * tables (GrayUpgradeStrategy), which its release makes live. A form's
 * runtime metadata is its row of bos_formmeta (the form engine's runtime forms, see
 * FormMetadataCache): the design read by MetadataReader gives the caption, the design row its app,
 * model, entity and version (fversion, the merged version of the design); a group's form whose app
 * the group's copy lacks takes the live app. An app's runtime metadata
 * is its row of bos_appmeta (by number) with the version of its design row in t_meta_bizapp. A design
 * that is missing or cannot be read is not rebuilt: the rebuild throws. Under a pre-upgrade strategy
 * each rebuilt form and app is also kept as CACHE data of the upgrade (PrepDataDao), which its final
 * phase reads. The other members have nothing to do.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.upgrade.GrayUpgradeStrategy;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildAppRecord;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildDymRecord;
import kd.bos.metadata.upgrade.predata.PrepData;
import kd.bos.metadata.upgrade.predata.PrepDataDao;
import kd.bos.metadata.upgrade.predata.PrepDataType;
import kd.bos.metadata.upgrade.predata.PrepFileType;

public class MetaRebuilder {
  private UpgradeStrategy strategy;

  public MetaRebuilder(String appGroup) {
    this(appGroup, null);
  }

  public MetaRebuilder(UpgradeStrategy strategy) {
    this.strategy = strategy;
  }

  public MetaRebuilder(String appGroup, UpgradeStrategy strategy) {
    boolean gray = StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup) && !(strategy instanceof PreUpgradeStrategy);
    this.strategy = gray ? new GrayUpgradeStrategy(appGroup) : strategy;
  }

  private String table(String name) {
    return UpgradeHelper.getTableName(name, strategy);
  }

  /** Every stored form design, with its merged version. */
  public List<BuildFormDesignMeta> getAllRebuildFormDesignMeta() {
    return DB.query(DBRoute.meta, "select fid, fnumber, fmodeltype, fbizappid, fmasterid, fversion from " + table("t_meta_formdesign"), rs -> {
      List<BuildFormDesignMeta> metas = new ArrayList<>();
      while (rs.next()) {
        BuildFormDesignMeta meta = new BuildFormDesignMeta();
        meta.setId(rs.getString(1));
        meta.setNumber(rs.getString(2));
        meta.setModelType(rs.getString(3));
        meta.setBizAppId(rs.getString(4));
        meta.setMasterId(rs.getString(5));
        meta.setMergeVersion(rs.getString(6));
        metas.add(meta);
      }
      return metas;
    });
  }

  public List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> masterIds) {
    return new ArrayList<>();
  }

  /** The version of the runtime metadata of each form that has one, by form number. */
  public Map<String, String> getRuntimeMetaVersion(List<String> numbers) {
    SqlBuilder sql = new SqlBuilder().append("select id, version from bos_formmeta where ");
    sql.appendIn("id", numbers);
    return DB.query(DBRoute.meta, sql, rs -> {
      Map<String, String> versions = new HashMap<>();
      while (rs.next()) {
        versions.put(rs.getString(1), rs.getString(2));
      }
      return versions;
    });
  }

  public Map<String, Long> getMetaVersion(String appNumber) {
    return new HashMap<>();
  }

  public Map<String, Long> getMetaLVersion(String appNumber, String localeId) {
    return new HashMap<>();
  }

  public void rebuildRuntimeMetaById(String formId) {
    MetadataReader reader = new MetadataReader();
    reader.setUpgradeStrategy(strategy);
    AbstractMetadata form = reader.readMeta(formId, MetaCategory.Form);
    // an app group's copy holds only the apps that its package deploys: the form of another app takes the live one
    String[] design = DB.query(DBRoute.meta, "select coalesce(a.fnumber, l.fnumber), e.fnumber, f.fversion from " + table("t_meta_formdesign")
        + " f left join " + table("t_meta_bizapp") + " a on a.fid = f.fbizappid left join t_meta_bizapp l on l.fid = f.fbizappid left join "
        + table("t_meta_entitydesign") + " e on e.fid = f.fentityid where f.fid = ?",
        new Object[] { formId }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null);
    DB.execute(DBRoute.meta, "merge into " + table("bos_formmeta") + " (id, appid, caption, modeltype, entitytypeid, version) key (id) values (?, ?, ?, ?, ?, ?)",
        new Object[] { form.getKey(), design[0], form.getName() == null ? null : form.getName().getLocaleValue(), form.getModelType(),
            design[1], design[2] });
    PreUpgradeRebuildDymRecord record = new PreUpgradeRebuildDymRecord();
    record.setId(formId);
    record.setEntityId(form instanceof FormMetadata ? ((FormMetadata) form).getEntityId() : null);
    record.setNumber(form.getKey());
    record(PrepFileType.DYM, record);
  }

  public void rebuildRuntimeAppMetaById(String appId) {
    rebuildApp("fid", appId);
  }

  public void rebuildRuntimeAppMetaByNumber(String appNumber) {
    rebuildApp("fnumber", appNumber);
  }

  private void rebuildApp(String column, String value) {
    String[] design = DB.query(DBRoute.meta, "select fid, fnumber, fversion from " + table("t_meta_bizapp") + " where " + column + " = ?",
        new Object[] { value }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null);
    if (design == null) {
      throw new KDException(new ErrorCode("bos.metaNotFound", "Metadata %s was not found."), value);
    }
    DB.execute(DBRoute.meta, "merge into " + table("bos_appmeta") + " (id, version) key (id) values (?, ?)", new Object[] { design[1], design[2] });
    PreUpgradeRebuildAppRecord record = new PreUpgradeRebuildAppRecord();
    record.setAppId(design[0]);
    record(PrepFileType.APP, record);
  }

  /** Under a pre-upgrade, keeps a rebuilt form or app as CACHE data of the upgrade, whose final phase cleans its cache. */
  private void record(PrepFileType type, Object record) {
    if (strategy instanceof PreUpgradeStrategy) {
      PrepData data = new PrepData();
      data.setPkId(DB.genGlobalLongId());
      data.setUpgradeId(((PreUpgradeStrategy) strategy).getUpgradeId());
      data.setTaskId(((PreUpgradeStrategy) strategy).getTaskId());
      data.setPrepDataType(PrepDataType.CACHE);
      data.setPrepFileType(type);
      data.setData(SerializationUtils.toJsonString(record));
      PrepDataDao.save(data);
    }
  }

  public void clearCache(List<BuildFormDesignMeta> metas) {
  }

  public void clearAppCache(String id, String masterId) {
  }

  public void cleanAllAppMetadataCache() {
  }
}
