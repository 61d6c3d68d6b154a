/*
 * Stand-in for the host's metadata DAO over the design tables t_meta_formdesign and
 * t_meta_entitydesign (an entity has the id of its form), their language rows in the "_l" tables
 * and the apps in t_meta_bizapp.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class MetadataDao {
  public static String getIdByNumber(String number, MetaCategory category) {
    return value("select fid from " + category.getTableName() + " where fnumber = ?", number);
  }

  public static String getEntityNumberById(String id) {
    return value("select fnumber from t_meta_entitydesign where fid = ?", id);
  }

  public static AbstractMetadata readMeta(String id, MetaCategory category) {
    return new MetadataReader().readMeta(id, category);
  }

  /** The version of each language row of the form. */
  public static Map<String, Long> getLocaleVersionMap(String id) {
    return DB.query(DBRoute.meta, "select flocaleid, fversion from t_meta_formdesign_l where fid = ?", new Object[] { id }, rs -> {
      Map<String, Long> map = new HashMap<>();
      while (rs.next()) {
        map.put(rs.getString(1), rs.getLong(2));
      }
      return map;
    });
  }

  /**
   * The deploy files of a form: "<number>.dymx" with the form and entity rows, and per language
   * "<number>.<locale id>.dymx" with that language's rows (a JSON term row that a language row
   * refers to under its own locale id "<lang>_J").
   */
  public static List<DeployFile> getFormDeployFile(DesignFormMeta formMeta, DesignEntityMeta entityMeta, List<?> formMetaLs,
      List<?> entityMetaLs) {
    DesignMeta main = formMeta != null ? formMeta : entityMeta;
    List<Object> metas = new ArrayList<>(Arrays.asList(formMeta, entityMeta));
    metas.addAll(formMetaLs);
    metas.addAll(entityMetaLs);
    for (Object meta : new ArrayList<>(metas)) {
      if (meta instanceof DesignMetaL && ((DesignMetaL) meta).getRefJsonRes() != null) {
        metas.add(((DesignMetaL) meta).getRefJsonRes());
      }
    }
    Map<String, DeployMetadata> deploys = new LinkedHashMap<>();
    for (Object meta : metas) {
      if (meta == null) {
        continue;
      }
      String localeId = meta instanceof DesignMetaL ? "." + ((DesignMetaL) meta).getLocaleId() : "";
      DeployMetadata deploy = deploys.computeIfAbsent(localeId, k -> new DeployMetadata());
      deploy.setId(main.getId());
      deploy.setMasterId(main.getId());
      deploy.getDesignMetas().add((AbstractDesignMeta) meta);
      if (meta instanceof DesignFormMetaL) {
        deploy.setVersion(((DesignFormMetaL) meta).getVersion());
      }
    }
    List<DeployFile> files = new ArrayList<>();
    deploys.forEach((localeId, deploy) -> files.add(deploy.toDeployFile(main.getNumber() + localeId + ".dymx")));
    return files;
  }

  public static AppInfo getMasterAppInfo(String bizAppId) {
    String number = value("select fnumber from t_meta_bizapp where fid = ?", bizAppId);
    if (number == null) {
      return null;
    }
    AppInfo app = new AppInfo(bizAppId, null);
    app.setNumber(number);
    return app;
  }

  private static String value(String sql, Object param) {
    return DB.query(DBRoute.meta, sql, new Object[] { param }, rs -> rs.next() ? rs.getString(1) : null);
  }

  /** Whether a design's merged version is the version its runtime metadata was built from. */
  public static boolean compareRuntimeVersion(String mergeVersion, String runtimeVersion) {
    return mergeVersion != null && mergeVersion.equals(runtimeVersion);
  }

  /** The version of each form of the app, by form id. */
  public static Map<String, Long> getMetaVersion(String appNumber) {
    return DB.query(DBRoute.meta, "select f.fid, l.fversion from t_meta_formdesign f inner join t_meta_bizapp a on a.fid = f.fbizappid"
        + " inner join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ? where a.fnumber = ?",
        new Object[] { MetadataReader.MAIN_LCID, appNumber }, MetadataDao::versions);
  }

  /** The version of each form of the app in one language, by form id. */
  public static Map<String, Long> getMetaLVersion(String appNumber, String localeId) {
    return DB.query(DBRoute.meta, "select f.fid, l.fversion from t_meta_formdesign f inner join t_meta_bizapp a on a.fid = f.fbizappid"
        + " inner join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ? where a.fnumber = ?", new Object[] { localeId, appNumber },
        MetadataDao::versions);
  }

  private static Map<String, Long> versions(java.sql.ResultSet rs) throws java.sql.SQLException {
    Map<String, Long> map = new HashMap<>();
    while (rs.next()) {
      map.put(rs.getString(1), rs.getLong(2));
    }
    return map;
  }

  public static String getNumberById(String id) {
    return value("select fnumber from t_meta_formdesign where fid = ?", id);
  }

  /** The stand-in keeps no runtime metadata objects (MetaRebuilder writes only runtime form and app rows). */
  public static Object readRuntimeMeta(String id, MetaCategory category) {
    return null;
  }

  /** The stand-in caches no metadata, so there is nothing to clean. */
  public static void cleanAllAppMetadataCache() {
  }

  public static void cleanPreinsdataCache() {
  }

  public static void cleanAllPortalAppCache() {
  }
}
