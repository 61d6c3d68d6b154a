/*
 * Stand-in for the host's metadata reader: it reads the design row of an id (form or entity table)
 * through the binder of its model type, the main XML in the main language (zh_CN) first, then the
 * XML of each language row of the "_l" table into the same objects, and last the texts of each
 * JSON term row (locale id "<lang>_J", kept on the metadata) by their resource ids. A text in a
 * language that neither holds comes from the layer it inherits (the last id of its inherit path),
 * read the same way first, so the nearest layer's text wins. The id, number, model type, ISV and
 * inherit path come from the row's columns. An unknown id raises bos.metaNotFound.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.multilang.DifferenceExtractionEntryBuilder;
import kd.bos.metadata.dao.multilang.MetaDataXmlReader;
import kd.bos.metadata.dao.multilang.PropertyDesc;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataReader {
  /** The language of the main XML of a design row; the other languages are in its "_l" rows. */
  public static final String MAIN_LCID = "zh_CN";

  private String modelType;
  private UpgradeStrategy upgradeStrategy;

  public AbstractMetadata readMeta(String id, MetaCategory category) {
    String table = UpgradeHelper.getTableName(category.getTableName(), upgradeStrategy);
    String[] row = DB.query(DBRoute.meta, "select fnumber, fmodeltype, fisv, finheritpath, fdata from " + table + " where fid = ?",
        new Object[] { id }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) } : null);
    if (row == null) {
      throw new KDException(new ErrorCode("bos.metaNotFound", "Metadata %s was not found."), id);
    }
    String parentId = MetaDataXmlReader.getParentId(row[3]);
    AbstractMetadata parent = parentId == null ? null : readMeta(parentId, category);
    modelType = row[1];
    DcBinder binder = getBinder();
    DcxmlSerializer serializer = new DcxmlSerializer(binder);
    binder.setLCId(MAIN_LCID);
    AbstractMetadata meta = (AbstractMetadata) serializer.deserializeFromString(row[4], null);
    List<String[]> langs = DB.query(DBRoute.meta, "select flocaleid, fdata from " + UpgradeHelper.getTableName(category.getTableName() + "_l", upgradeStrategy)
        + " where fid = ? order by flocaleid",
        new Object[] { id }, rs -> {
          List<String[]> list = new ArrayList<>();
          while (rs.next()) {
            list.add(new String[] { rs.getString(1), rs.getString(2) });
          }
          return list;
        });
    for (String[] lang : langs) {
      // a row of JSON terms (locale id "<lang>_J") holds no XML
      if (lang[1] != null && lang[1].trim().startsWith("<")) {
        binder.setLCId(lang[0]);
        serializer.deserializeFromString(lang[1], meta);
      }
    }
    for (String[] lang : langs) {
      if (lang[0].endsWith("_J") && lang[1] != null && !lang[1].trim().startsWith("<")) {
        meta.getJsonRes().put(lang[0], lang[1]);
        applyTerms(meta, id, lang[0].substring(0, lang[0].length() - 2), lang[1]);
      }
    }
    if (parent != null) {
      inheritTexts(meta, id, parent);
    }
    meta.setId(id);
    meta.setKey(row[0]);
    meta.setModelType(modelType);
    meta.setIsv(row[2]);
    meta.setInheritPath(row[3]);
    return meta;
  }

  /** Sets the texts of a JSON term row ("<app number>.<resource id>": text) in its language. */
  private static void applyTerms(AbstractMetadata meta, String id, String lang, String json) {
    Map<String, PropertyDesc> byResId = new HashMap<>();
    DifferenceExtractionEntryBuilder.getPropertyDescs(meta, id).values().forEach(desc -> byResId.put(desc.getResid(), desc));
    Map<?, ?> terms = SerializationUtils.fromJsonString(json, Map.class);
    terms.forEach((key, text) -> {
      PropertyDesc desc = byResId.get(key.toString().substring(key.toString().indexOf('.') + 1));
      if (desc != null && text != null) {
        desc.setText(lang, text.toString());
      }
    });
  }

  /** Sets the texts of the parent layer, by their path below the root, in the languages that the layer holds no text in. */
  private static void inheritTexts(AbstractMetadata meta, String id, AbstractMetadata parent) {
    Map<String, PropertyDesc> own = DifferenceExtractionEntryBuilder.getPropertyDescs(meta, id);
    DifferenceExtractionEntryBuilder.getPropertyDescs(parent, parent.getId()).forEach((path, desc) -> {
      PropertyDesc ownDesc = own.get(path);
      if (ownDesc != null && desc.getValue() != null) {
        desc.getValue().forEach((lang, text) -> {
          if (text != null && (ownDesc.getValue() == null || ownDesc.getValue().get(lang) == null)) {
            ownDesc.setText(lang, text);
          }
        });
      }
    });
  }

  public String getModelType() {
    return modelType;
  }

  protected DcBinder getBinder() {
    return new MetadataDcXmlBinder(DomainModelType.getDomainModelType(modelType, false));
  }

  /** The design tables read are the ones of this strategy (see UpgradeHelper). */
  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
    this.upgradeStrategy = upgradeStrategy;
  }

  public String getNumberById(String id) {
    return formValue("fnumber", id);
  }

  public String getAppIdByFormId(String formId) {
    return formValue("fbizappid", formId);
  }

  private String formValue(String column, String id) {
    return DB.query(DBRoute.meta, "select " + column + " from " + UpgradeHelper.getTableName("t_meta_formdesign", upgradeStrategy) + " where fid = ?",
        new Object[] { id }, rs -> rs.next() ? rs.getString(1) : null);
  }
}
