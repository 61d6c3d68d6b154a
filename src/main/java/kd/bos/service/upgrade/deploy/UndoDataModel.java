/*
 * Rolls back an application's deployed scripts by reusing the inherited deployScript path, after
 * checking that the version allows undo and its dependencies hold.
 */
package kd.bos.service.upgrade.deploy;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

public class UndoDataModel extends DeplayDataModelBase {

	/**
	 * Both checks must pass, undo version first and dependencies second; the first failure returns
	 * false without running the second.
	 */
	@Override
	public boolean checkVer(AbsractVersion deployingVer) {
		if(!deployingVer.checkUndoVer())
    		return false;
    	if(!deployingVer.checkRely())
    		return false;
		
		return true;
	}
	
	/**
	 * No category gate applies here: it always logs, loads executed script names (timed, only when
	 * SQL or XML files exist), runs the undo and sets progress to 1.
	 */
	@Override
	public void deployByAppId(DeployAppInfo appInfo, DeployResult result, final int category) throws IOException {
		String fullVer = appInfo.getVer() + "." + appInfo.getDeployInfo().getIteration();
		
		DeployLog.info(appInfo.getPkgId(),fullVer, DeployCategory.Package, String.format("begin undo app %s  ...", appInfo.getName()));
		
		Set<String> existSqlFile = new HashSet<>(10);
		if(!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
			long start = (new Date()).getTime();
			existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
			long end = (new Date()).getTime();
			long cost = end - start;
			DeployLog.info(appInfo.getPkgId(),fullVer, DeployCategory.Dym, String.format(ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.","UndoDataModel_0","bos-mservice-form"), appInfo.getName(), cost));
		}
		
		undoScript(appInfo, category, result, existSqlFile);
		
		appInfo.setProgVal(new BigDecimal(1));
		
		DeployLog.info(appInfo.getPkgId(),fullVer, DeployCategory.Package, String.format("end undo app %s.", appInfo.getName()));
	}

	/**
	 * 回退脚本
	 * @throws IOException 
	 */
	private void undoScript(DeployAppInfo appInfo, int category ,DeployResult result, Set<String> existSqlFile) throws IOException 
	{
		// Passes every argument unchanged to the inherited deployScript, together with the
		// executed-script set gathered by the caller.
		deployScript(appInfo, category,result,existSqlFile);
	}


}
