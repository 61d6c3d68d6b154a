/*
 * Holds deploy switches that are read from JVM system properties when the class loads and read
 * again for observed keys whenever ConfigurationUtil reports a change. The listeners ignore the
 * newValue they are passed and call System.getProperty again, so each field always follows the
 * system property.
 */
package kd.bos.service.upgrade.deploy;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 升级相关参数工具类
 */
class DeployParamUtil {

    private static String deploy_no_dbroute_error = "deploy.error.nodbroute";
    protected static boolean dbrouteErrorLevel = false;

    // sql查询超时时间
    private static String deploy_query_timeout = "deploy.query.timeout";
    /**
     * A property value that is not an integer makes Integer.parseInt throw, either during class
     * initialisation or inside the listener.
     */
    protected static int queryTimeout = 0;

    private static String DEPLOY_ERROR_REBUILD_FAILE = "deploy.error.rebuildfail";
    protected static boolean rebuildFailErrorLevel = false;

    /******************************** sql file notfound error **************************************/
    protected static boolean sqlFileNotFoundError;
    private static final String DEPLOY_SQL_FILE_NOT_FOUND_ERROR = "deploy.sql.notfound.error";

    static {
        // Boolean.parseBoolean returns false for a missing property, so this flag is true only
        // when the property equals true, ignoring case.
        dbrouteErrorLevel = Boolean.parseBoolean(System.getProperty(deploy_no_dbroute_error));
        // No listener is registered for this key, so rebuildFailErrorLevel keeps the value read at
        // class load.
        rebuildFailErrorLevel = Boolean.parseBoolean(System.getProperty(DEPLOY_ERROR_REBUILD_FAILE));

        ConfigurationUtil.observeChange(deploy_no_dbroute_error, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                dbrouteErrorLevel = Boolean.parseBoolean(System.getProperty(deploy_no_dbroute_error));
            }
        });

        // 默认值: deploy.query.timeout=0
        queryTimeout = Integer.parseInt(System.getProperty(deploy_query_timeout, "0"));
        ConfigurationUtil.observeChange(deploy_query_timeout, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                queryTimeout = Integer.parseInt(System.getProperty(deploy_query_timeout, "0"));
            }
        });

        // sql更新文件未找到时是否作为错误，默认作为错误
        // deploy.sql.notfound.error=true
        sqlFileNotFoundError = Boolean.parseBoolean(System.getProperty(DEPLOY_SQL_FILE_NOT_FOUND_ERROR, "true"));
        ConfigurationUtil.observeChange(DEPLOY_SQL_FILE_NOT_FOUND_ERROR, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                sqlFileNotFoundError = Boolean.parseBoolean(System.getProperty(DEPLOY_SQL_FILE_NOT_FOUND_ERROR, "true"));
            }
        });
    }


}
