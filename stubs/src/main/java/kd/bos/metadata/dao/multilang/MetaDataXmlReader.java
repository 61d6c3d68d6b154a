/*
 * Stand-in for the host's reader of a design row's XML for some languages into a metadata tree.
 * Only its shape is here so far: the open-API issue of the multilingual area gives it its work.
 */
package kd.bos.metadata.dao.multilang;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityType;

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
    throw new UnsupportedOperationException("reading " + designType.getAlias() + " " + formId + " for " + langs + " is not in the stand-in yet");
  }

  public MetaTree getMetaTree() {
    return metaTree;
  }
}
