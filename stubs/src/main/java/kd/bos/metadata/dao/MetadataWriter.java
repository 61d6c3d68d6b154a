/*
 * Stand-in for the host's metadata writer. convertToDesignMeta turns metadata into its design
 * rows: the main row (XML in the main language) and one language row per other language that any
 * of its texts or JSON term rows has (XML of that language's texts only), which refers to the row
 * of its JSON terms (locale id "<lang>_J") when the metadata was read with one. saveDesignMeta and
 * deleteDesignMeta store and remove a row in the table of its type under the upgrade strategy (see
 * UpgradeHelper): a language row with the row of JSON terms it refers to, an app or cloud row with
 * its id and number.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class MetadataWriter {
  private String modelType;
  private UpgradeStrategy upgradeStrategy;

  public MetadataWriter() {
  }

  public MetadataWriter(String modelType) {
    this.modelType = modelType;
  }

  public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata... metadata) {
    List<AbstractDesignMeta> designMetas = new ArrayList<>();
    for (AbstractMetadata meta : metadata) {
      boolean entity = meta instanceof EntityMetadata;
      DcBinder binder = new MetadataDcXmlBinder(DomainModelType.getDomainModelType(modelType != null ? modelType : meta.getModelType(), false));
      DcxmlSerializer serializer = new DcxmlSerializer(binder);
      DesignMeta main = entity ? new DesignEntityMeta() : new DesignFormMeta();
      main.setId(meta.getId());
      main.setNumber(meta.getKey());
      main.setModelType(meta.getModelType());
      main.setIsv(meta.getIsv());
      main.setInheritPath(meta.getInheritPath());
      binder.setLCId(MetadataReader.MAIN_LCID);
      main.setDataXml(serializer.serializeToString(meta, null));
      designMetas.add(main);
      serializer.setOnlyLocaleText(true);
      Set<String> langs = new TreeSet<>();
      addLanguages(meta, langs);
      meta.getJsonRes().keySet().forEach(jsonLang -> langs.add(jsonLang.substring(0, jsonLang.length() - 2)));
      langs.remove(MetadataReader.MAIN_LCID);
      for (String lang : langs) {
        DesignMetaL metaL = entity ? new DesignEntityMetaL() : new DesignFormMetaL();
        metaL.setId(meta.getId());
        metaL.setNumber(meta.getKey());
        metaL.setLocaleId(lang);
        metaL.setName(meta.getName() == null ? null : meta.getName().get(lang));
        binder.setLCId(lang);
        metaL.setDataXml(serializer.serializeToString(meta, null));
        String json = meta.getJsonRes().get(lang + "_J");
        if (json != null) {
          DesignMetaL jsonL = entity ? new DesignEntityMetaL() : new DesignFormMetaL();
          jsonL.setId(meta.getId());
          jsonL.setNumber(meta.getKey());
          jsonL.setLocaleId(lang + "_J");
          jsonL.setName(metaL.getName());
          jsonL.setDataXml(json);
          metaL.setRefJsonRes(jsonL);
        }
        designMetas.add(metaL);
      }
    }
    return designMetas;
  }

  private static void addLanguages(Object obj, Set<String> langs) {
    for (IDataEntityProperty p : OrmUtils.getDataEntityType(obj.getClass()).getProperties()) {
      Object value = p.getValue(obj);
      if (value instanceof ILocaleValue) {
        langs.addAll(((ILocaleValue<?>) value).keySet());
      } else if (value instanceof List) {
        ((List<?>) value).forEach(item -> addLanguages(item, langs));
      } else if (value != null && p instanceof IComplexProperty) {
        addLanguages(value, langs);
      }
    }
  }

  public void saveDesignMeta(AbstractDesignMeta meta) {
    String table = UpgradeHelper.getTableName(OrmUtils.getDataEntityType(meta.getClass()).getAlias(), upgradeStrategy);
    if (meta instanceof DesignMetaL) {
      DesignMetaL metaL = (DesignMetaL) meta;
      boolean form = meta instanceof DesignFormMetaL;
      DB.execute(DBRoute.meta, "insert into " + table + "(fpkid, fid, fnumber, flocaleid, fname, fdata" + (form ? ", fversion) values (?,?,?,?,?,?,?)" : ") values (?,?,?,?,?,?)"),
          form ? new Object[] { metaL.getPkId(), meta.getId(), meta.getNumber(), metaL.getLocaleId(), metaL.getName(), meta.getDataXml(), ((DesignFormMetaL) meta).getVersion() }
              : new Object[] { metaL.getPkId(), meta.getId(), meta.getNumber(), metaL.getLocaleId(), metaL.getName(), meta.getDataXml() });
      if (metaL.getRefJsonRes() != null) {
        saveDesignMeta(metaL.getRefJsonRes());
      }
    } else if (!(meta instanceof DesignMeta)) {
      DB.execute(DBRoute.meta, "insert into " + table + "(fid, fnumber) values (?,?)", new Object[] { meta.getId(), meta.getNumber() });
    } else {
      DesignMeta main = (DesignMeta) meta;
      DB.execute(DBRoute.meta, "insert into " + table + "(fid, fnumber, fmodeltype, fbizappid, fisv, finheritpath, fdata) values (?,?,?,?,?,?,?)",
          new Object[] { meta.getId(), meta.getNumber(), main.getModelType(), main.getBizappId(), main.getIsv(), main.getInheritPath(), meta.getDataXml() });
    }
  }

  public void deleteDesignMeta(AbstractDesignMeta meta) {
    String table = UpgradeHelper.getTableName(OrmUtils.getDataEntityType(meta.getClass()).getAlias(), upgradeStrategy);
    if (meta instanceof DesignMetaL) {
      DesignMetaL metaL = (DesignMetaL) meta;
      DB.execute(DBRoute.meta, "delete from " + table + " where fid = ? and flocaleid = ?", new Object[] { meta.getId(), metaL.getLocaleId() });
      if (metaL.getRefJsonRes() != null) {
        deleteDesignMeta(metaL.getRefJsonRes());
      }
    } else {
      DB.execute(DBRoute.meta, "delete from " + table + " where fid = ?", new Object[] { meta.getId() });
    }
  }

  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
    this.upgradeStrategy = upgradeStrategy;
  }
}
