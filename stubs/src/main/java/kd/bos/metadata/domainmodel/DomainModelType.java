/*
 * Stand-in for the host's domain model type (BillFormModel, BaseFormModel, PrintModel, ...): the
 * model id and the element types whose XML elements its metadata may hold. Every model of the
 * stand-in has the same element types.
 */
package kd.bos.metadata.domainmodel;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListCardViewAp;

public class DomainModelType {
  private static final Class<?>[] ELEMENT_TYPES = { FormMetadata.class, EntityMetadata.class, PrintMetadata.class,
      ControlAp.class, ContainerAp.class, BillFormAp.class, BillListAp.class, ListCardViewAp.class, EntityItem.class };

  private final String id;

  private DomainModelType(String id) {
    this.id = id;
  }

  public static DomainModelType getDomainModelType(String modelType, boolean check) {
    return new DomainModelType(modelType);
  }

  public String getId() {
    return id;
  }

  public Class<?>[] getElementTypes() {
    return ELEMENT_TYPES.clone();
  }
}
