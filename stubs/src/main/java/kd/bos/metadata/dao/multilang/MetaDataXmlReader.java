/*
 * Stand-in for the host's reader of a design row for some languages into a metadata tree. The
 * design type (form or entity design meta) names the table; the row is read with its language rows
 * (MetadataReader), and so is the layer it inherits from, the last id of its inherit path. The
 * root node holds the id, the number, the name in the languages asked for and both metadata.
 */
package kd.bos.metadata.dao.multilang;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class MetaDataXmlReader {
  private final String formId;
  private final DataEntityType designType;
  private final List<String> langs;
  private MetaTree metaTree;

  public MetaDataXmlReader(String formId, DataEntityType designType, List<String> langs) {
    this.formId = formId;
    this.designType = designType;
    this.langs = langs;
  }

  public void readData() {
    MetaCategory category = MetaCategory.Entity.getTableName().equals(designType.getAlias()) ? MetaCategory.Entity : MetaCategory.Form;
    AbstractMetadata meta = MetadataDao.readMeta(formId, category);
    MetaNode node = new MetaNode();
    node.setId(formId);
    node.setNumber(meta.getKey());
    node.setMetadata(meta);
    Map<String, String> name = new LinkedHashMap<>();
    for (String lang : langs) {
      if (meta.getName() != null && meta.getName().get(lang) != null) {
        name.put(lang, meta.getName().get(lang));
      }
    }
    node.setName(name);
    String parentId = getParentId(meta.getInheritPath());
    if (parentId != null) {
      node.setBase(MetadataDao.readMeta(parentId, category));
    }
    metaTree = new MetaTree(node);
  }

  /** The id of the layer that a design inherits from: the last id of its inherit path, or null. */
  public static String getParentId(String inheritPath) {
    String parentId = null;
    for (String id : StringUtils.isBlank(inheritPath) ? new String[0] : inheritPath.split(",")) {
      parentId = StringUtils.isBlank(id) ? parentId : id.trim();
    }
    return parentId;
  }

  public MetaTree getMetaTree() {
    return metaTree;
  }
}
