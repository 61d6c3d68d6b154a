/*
 * Stand-in for the host's metadata tree read for languages.
 */
package kd.bos.metadata.dao.multilang;

public class MetaTree {
  private final MetaNode metaNode;

  public MetaTree(MetaNode metaNode) {
    this.metaNode = metaNode;
  }

  public MetaNode getMetaNode() {
    return metaNode;
  }
}
