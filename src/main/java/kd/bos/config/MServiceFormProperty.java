/*
 * Reads values from bos-mservice-form_config.properties through one shared reader instance, loaded
 * with this class's own class loader; callers use the static get.
 */
package kd.bos.config;

import kd.bos.properties.AbstractPropertyReader;

public class MServiceFormProperty extends AbstractPropertyReader {
    private static final MServiceFormProperty INSTANCE = new MServiceFormProperty();

    @Override
    protected String getConfigFileName() {
        return "bos-mservice-form_config.properties";
    }

    @Override
    protected ClassLoader getClassLoader() {
        return MServiceFormProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }
}
