/*
 * Stand-in for the host's rebuild of a form's runtime metadata together with its database tables.
 * The stand-in host keeps no runtime metadata objects (MetaRebuilder writes only runtime form and
 * app rows), so there is nothing to rebuild.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class PreUpgradeFormmetaDaoPlugin {
  public PreUpgradeFormmetaDaoPlugin(boolean preUpgrade) {
  }

  public void setFormMeta(FormMetadata formMeta) {
  }

  public void rebuildAndSchemaBuild(FormMetadata formMeta, EntityMetadata entityMeta) {
  }
}
