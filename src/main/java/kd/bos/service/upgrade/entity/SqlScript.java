/*
 * Holds the settings of one upgrade SQL script and can build an upgrade plugin for it from a
 * comma-separated setting string. createPlugin reads `key:value` pairs from that string. A "class"
 * type yields a StandUpgradePlugin dispatched by cloud, app and plugin name, with the cloud
 * resolved from the mapping dictionary or a metadata query when it is not given. Any other type
 * loads script source from t_meta_pluginscript and runs it in a ScriptExecutor, taking the object
 * the script leaves under "plugin". getPlugin stays null until createPlugin has built something.
 */
package kd.bos.service.upgrade.entity;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.service.CloudAppMappingDictionary;
import kd.bos.service.upgrade.StandUpgradePlugin;

public class SqlScript
{
	private String name;
	private String sqlType;
	private String separator;
	private String dbKey;
	private String errorLevel;
	private String filePath;// 相对程序包的路径
	/**
	 * Raw setting string given to createPlugin; it is set only when that string is not blank.
	 */
	private String pluginElement;
	/**
	 * Null until createPlugin succeeds; it also stays null when the plugin name is blank or no
	 * script content is found.
	 */
	private IUpgradePlugin plugin;
	private String fileType;

	private boolean isPreUpgrade;

	private boolean isDDL;

	public SqlScript() {
	}

	public SqlScript(String name, String sqlType, String separator, String dbKey, String filePath) {

		this.name = name;
		this.sqlType = sqlType;
		this.separator = separator;
		this.dbKey = dbKey;
		this.filePath = filePath;
	}

	public String getSqlType() {
		return sqlType;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(String errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbKey() {
		return dbKey;
	}

	public void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public IUpgradePlugin getPlugin() {
		return plugin;
	}

	public String getPluginElement() {
		return pluginElement;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isPreUpgrade() {
		return isPreUpgrade;
	}

	public void setPreUpgrade(boolean preUpgrade) {
		isPreUpgrade = preUpgrade;
	}

	public boolean isDDL() {
		return this.isDDL;
	}

	public void setDDL(boolean DDL) {
		this.isDDL = DDL;
	}

	/**
	 * Parses settings such as "class:P1,app:a1", which gives type "class", pluginName "P1", app
	 * "a1" and a cloud found by lookup. A bare "P1" keeps the default type "js" and takes the
	 * script path. The app defaults to appNumber unless overridden.
	 */
	public void createPlugin(String appNumber, String pluginNameElement) {
		if (StringUtils.isBlank(pluginNameElement)) {
			return;
		}
		this.pluginElement = pluginNameElement;
		String[] pluginParams = pluginNameElement.split(",");
		if ((pluginParams == null) || (pluginParams.length == 0)) {
			return;
		} else {
			String type = "js";
			String pluginName = "";
			String cloud = "";
			String app = appNumber;
			String scriptPlugin = "";
			// Later pairs override earlier ones. Pieces with more than one colon are ignored. Any
			// key other than cloud, app or scriptPlugin is taken as the plugin type, with its
			// value as the plugin name.
			for (String param : pluginParams) {
				String[] sp = param.split(":");
				if (sp.length == 2) {
					if ("cloud".equalsIgnoreCase(sp[0])) {
						cloud = sp[1];
					} else if ("app".equalsIgnoreCase(sp[0])) {
						app = sp[1];
					} else if ("scriptPlugin".equalsIgnoreCase(sp[0])) {
						scriptPlugin = sp[1];
					} else {
						type = sp[0];
						pluginName = sp[1];
					}
				} else if (sp.length == 1) {
					pluginName = sp[0];
				}
			}
			// A blank plugin name returns quietly with no plugin, while a blank app is a
			// configuration error and throws.
			if (StringUtils.isBlank(pluginName)) {
				return;
			} else if (StringUtils.isBlank(app)) {
				throw new KDException(BosErrorCode.bOS,
						new Object[] {
								ResManager.loadKDString("插件app名称配置错误，请检查", "SqlScript_0", "bos-mservice-form", new Object[0]) });
			} else {
				if ("class".equalsIgnoreCase(type)) {
					// 根据app和cloud找到class，然后载入类
					if (StringUtils.isBlank(cloud)) {
						cloud = CloudAppMappingDictionary.getCloudIdBy(app);
					}
					if (StringUtils.isBlank(cloud)) {
						String getCloudSql = "select a.fnumber from t_meta_bizcloud a inner join t_meta_bizapp b on a.fid = b.fbizcloudid where b.fnumber = ?";
						Object[] getCloudParams = { app };
						// The handler returns the first row's fnumber in lower case, or "" when
						// the app has no row; a blank result reaches the exception below.
						cloud = DB.query(DBRoute.meta, getCloudSql, getCloudParams, new ResultSetHandler<String>() {
							@Override
							public String handle(ResultSet rs) throws Exception {
								if (rs.next()) {
									String tmp = rs.getString("fnumber");
									return StringUtils.isNotBlank(tmp) ? tmp.toLowerCase() : tmp;
								} else {
									return "";
								}
							}
						});
					}
					if (StringUtils.isBlank(cloud)) {
						throw new KDException(BosErrorCode.bOS, new Object[] { ResManager.loadKDString("未能找到插件所属cloud，请检查",
								"SqlScript_1", "bos-mservice-form", new Object[0]) });
					}
					StandUpgradePlugin splugin = new StandUpgradePlugin();
					splugin.setDispatchParams(cloud, app, pluginName);
					if (StringUtils.isNotBlank(scriptPlugin)) {
						splugin.setScriptPluginName(scriptPlugin);
					}
					this.plugin = splugin;
				} else {
					// Checked I/O failures from loading the script are wrapped unchecked. A null
					// result from a missing script is stored as is.
					try {
						this.plugin = createDynamicScriptPlugin(pluginName);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * The environment script from the classpath resource /FormPlugin.js is run before the stored
	 * plugin script in the same executor, so the plugin script sees that environment. Returns null
	 * when no content is stored. A "plugin" value that is not an IUpgradePlugin fails the cast
	 * with ClassCastException.
	 */
	private IUpgradePlugin createDynamicScriptPlugin(String scriptNumber) throws IOException {
		String scriptContent = getScript(scriptNumber);
		if (StringUtils.isBlank(scriptContent)) {
			return null;
		}
		try (InputStream in = FormConfig.class.getResourceAsStream("/FormPlugin.js")) {
			String envScript = FormConfig.getContent(in);

			ScriptExecutor scriptExecutor = ScriptExecutor.getOrCreate();
			scriptExecutor.init((ctx) -> {
				ctx.require(new String[] { "/ScriptModule.conf" });
			});
			scriptExecutor.begin();
			scriptExecutor.exec(new ScriptInfo[] {
					new SimpleScriptInfo("/FormPlugin.js", envScript, false),
					new SimpleScriptInfo(scriptNumber, scriptContent, true),
			});
			return (IUpgradePlugin) scriptExecutor.getContext().get("plugin");
		}
	}

	/**
	 * Matches on fclassname, and the break keeps only the first row. Number and type are collected
	 * but only the content is returned, which is null when no row matches.
	 */
	private String getScript(String scriptNumber) {

		Map<String, String> map = new HashMap<String, String>();
		String sql = "select fscriptnumber,fscriptcontext_tag,fscripttype from t_meta_pluginscript where fclassname = ?";
		Object[] params = { scriptNumber };
		try (DataSet ds = DB.queryDataSet("FormConfig.t_meta_pluginscript.getScriptInfo", DBRoute.meta, sql, params)) {
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row row = iter.next();
				map.put("scriptnumber", row.getString("fscriptnumber"));
				map.put("scripttype", row.getString("fscripttype"));
				map.put("scriptcontext", row.getString("fscriptcontext_tag"));
				break;
			}
		}
		return map.get("scriptcontext");
	}

}
