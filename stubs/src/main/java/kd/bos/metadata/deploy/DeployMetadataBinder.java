/*
 * Stand-in for the host's binder of metadata, app and cloud deploy files and the designs they hold.
 */
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class DeployMetadataBinder extends DcBinder {
  public DeployMetadataBinder() {
    super(DeployMetadata.class, DeployAppMetadata.class, DesignFormMeta.class, DesignFormMetaL.class, DesignEntityMeta.class,
        DesignEntityMetaL.class, DesignAppMeta.class, DesignCloudMeta.class);
  }
}
