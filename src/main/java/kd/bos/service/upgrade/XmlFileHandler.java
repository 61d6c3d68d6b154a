/*
 * Reads the datamodel folder of a deploy package into a DeployInfo. The folder holds
 * datamodel.xml, whose paths are relative to the folder:
 *
 *   <datamodel name="pkg" ver="1.0" iteration="1" patch="0" isv="kingdee">
 *     <app name="bos" ver="1.0">
 *       <script name="a.sql" path="bos/dbschema/a.sql" sqltype="KSQL" separator=";" dbkey="sys"
 *               errorlevel="error" filetype="sql" preupgrade="true" ddl="true" batch="false"
 *               bigtable="false" plugin="class:Name,app:bos" undo="false"/>
 *       <xml path="bos/preinsdata"/>
 *       <meta path="bos/metadata"/>
 *     </app>
 *   </datamodel>
 *
 * The package record takes the task id; each app is keyed by its lower-case name, with the task id
 * as its package id; a script's record carries the script name. An undo read takes the scripts
 * marked undo, any other read the rest. Hot-swap jars lie in the hotswap folder beside
 * datamodel.xml, whose path is the package's file name.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.db.DB;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.SqlScript;

public class XmlFileHandler {
	private final long taskId;
	private final String fullVer;
	private String isv;
	private boolean undo;
	private DeployInfo deployInfo;

	public XmlFileHandler(long taskId, String fullVer) {
		this.taskId = taskId;
		this.fullVer = fullVer;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public void setUndo(boolean undo) {
		this.undo = undo;
	}

	public DeployInfo getDeployInfo() {
		return deployInfo;
	}

	public void readXml(String datamodelDir) throws Exception {
		File xml = new File(datamodelDir, "datamodel.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
		DeployInfo info = new DeployInfo();
		info.setId(taskId);
		info.setName(attr(root, "name", xml.getParentFile().getParentFile().getName()));
		info.setVer(attr(root, "ver", fullVer));
		info.setIteration(attr(root, "iteration", " "));
		info.setPatch(attr(root, "patch", "0"));
		info.setIsv(attr(root, "isv", isv == null ? " " : isv));
		info.setFileName(xml.getAbsolutePath());
		info.setExecTime(new Date());
		info.setUndo(undo);
		info.setResult('1');
		NodeList apps = root.getElementsByTagName("app");
		for (int i = 0; i < apps.getLength(); i++) {
			info.addApp(readApp((Element) apps.item(i), info, datamodelDir));
		}
		DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("read %s: %s apps", xml, apps.getLength()));
		this.deployInfo = info;
	}

	private DeployAppInfo readApp(Element app, DeployInfo info, String dir) {
		DeployAppInfo appInfo = new DeployAppInfo(app.getAttribute("name").toLowerCase(), "");
		appInfo.setId(DB.genGlobalLongId());
		appInfo.setPkgId(taskId);
		appInfo.setPkgName(info.getName());
		appInfo.setVer(attr(app, "ver", info.getVer()));
		appInfo.setDeployInfo(info);
		NodeList scripts = app.getElementsByTagName("script");
		for (int i = 0; i < scripts.getLength(); i++) {
			Element e = (Element) scripts.item(i);
			if (Boolean.parseBoolean(e.getAttribute("undo")) != undo) {
				continue;
			}
			SqlScript script = new SqlScript(e.getAttribute("name"), attr(e, "sqltype", "KSQL"), attr(e, "separator", ";"),
					attr(e, "dbkey", "sys"), new File(dir, e.getAttribute("path")).getAbsolutePath());
			script.setErrorLevel(attr(e, "errorlevel", "error"));
			script.setFileType(attr(e, "filetype", "sql"));
			script.setPreUpgrade(Boolean.parseBoolean(e.getAttribute("preupgrade")));
			script.setDDL(Boolean.parseBoolean(e.getAttribute("ddl")));
			script.createPlugin(appInfo.getName(), e.getAttribute("plugin"));
			DeployScriptInfo scriptInfo = new DeployScriptInfo();
			scriptInfo.setId(DB.genGlobalLongId());
			scriptInfo.setEntryId(appInfo.getId());
			scriptInfo.setAppId(appInfo.getName());
			scriptInfo.setFileName(script.getName());
			scriptInfo.setVer(appInfo.getVer());
			scriptInfo.setSqlScript(script);
			scriptInfo.setBatchSql(Boolean.parseBoolean(e.getAttribute("batch")));
			scriptInfo.setBigTable(Boolean.parseBoolean(e.getAttribute("bigtable")));
			appInfo.getScriptInfoList().add(scriptInfo);
		}
		NodeList xmls = app.getElementsByTagName("xml");
		for (int i = 0; i < xmls.getLength(); i++) {
			appInfo.getXmlFileList().add(new File(dir, ((Element) xmls.item(i)).getAttribute("path")).getAbsolutePath());
		}
		NodeList metas = app.getElementsByTagName("meta");
		for (int i = 0; i < metas.getLength(); i++) {
			appInfo.getMetaFileList().add(new File(dir, ((Element) metas.item(i)).getAttribute("path")).getAbsolutePath());
		}
		return appInfo;
	}

	private static String attr(Element e, String name, String def) {
		String value = e.getAttribute(name);
		return value.isEmpty() ? def : value;
	}
}
