/*
 * Stand-in for the host's builder of the multilingual texts in which a metadata tree differs from
 * its ancestors. Only its shape is here so far: the open-API issue of the multilingual area gives
 * it its work.
 */
package kd.bos.metadata.dao.multilang;

import java.util.List;

public class DifferenceExtractionEntryBuilder {
  private final MetaNode node;
  private final String id;
  private final String modelType;

  public DifferenceExtractionEntryBuilder(MetaNode node, String id, String modelType) {
    this.node = node;
    this.id = id;
    this.modelType = modelType;
  }

  public void build() {
    throw new UnsupportedOperationException("difference extraction of " + id + " (" + modelType + ", " + node.getNumber() + ") is not in the stand-in yet");
  }

  public List<PropertyDesc> getPropertyDescList() {
    throw new UnsupportedOperationException("difference extraction is not in the stand-in yet");
  }

  public List<LocalDetailItem> getRes(List<PropertyDesc> propertyDescs, String filterLang) {
    throw new UnsupportedOperationException("difference extraction is not in the stand-in yet");
  }
}
