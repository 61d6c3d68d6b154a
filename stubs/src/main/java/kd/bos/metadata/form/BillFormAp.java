/*
 * Stand-in for the host's bill form control; it holds the metadata of the bill's mobile list.
 */
package kd.bos.metadata.form;

public class BillFormAp extends ContainerAp {
  private FormMetadata mobListMeta;

  public FormMetadata getMobListMeta() {
    return mobListMeta;
  }

  public void setMobListMeta(FormMetadata mobListMeta) {
    this.mobListMeta = mobListMeta;
  }
}
