/*
 * Holds the key names, not their values, for the form service configuration.
 */
package kd.bos.config;

public interface MServiceFormPropertyKey {

    /**
     * devops服务地址
     */
    String DEFAULT_DEV_OPS_HOST = "defaultdevops_host";

    String YUNZHIJIA_URL = "yunzhijia_url";
}
