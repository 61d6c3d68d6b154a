/*
 * Stand-in for the host's system-parameter service: a private-cloud deployment is the setting
 * bos.privatecloud; the Yunzhijia address is the form service's setting yunzhijia_url.
 */
package kd.bos.mservice.sysparam;

import kd.bos.config.MServiceFormProperty;
import kd.bos.config.MServiceFormPropertyKey;

public class SystemParamServiceImpl {
  public static Boolean checkIsPrivateCloud(String accountId) {
    return Boolean.getBoolean("bos.privatecloud");
  }

  public static String getYzjUrl(String accountId) {
    return MServiceFormProperty.get(MServiceFormPropertyKey.YUNZHIJIA_URL);
  }
}
