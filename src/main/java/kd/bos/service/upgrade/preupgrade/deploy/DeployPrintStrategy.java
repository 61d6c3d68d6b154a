/*
 * Deploys one print template by wrapping its name and text in a single-element list for the print
 * business service, along with the upgrade type name. The service's result map is returned as is.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.param.PrintDeployFile;
import kd.bos.service.ServiceFactory;

/**
 * 部署打印
 * 
 *
 */
public class DeployPrintStrategy extends AbstractMetaDeployStrategy<Map<String, Object>> {

	@Override
	public Map<String, Object> deploy(String content) {
		BosPrintBusinessService<?> printBusinessService = ServiceFactory
				.getService(BosPrintBusinessService.class);
		PrintDeployFile printDeployFile = new PrintDeployFile();
		printDeployFile.setFileName(fileName);
		printDeployFile.setContent(content);
		List<PrintDeployFile> prtList = new ArrayList<>(1);
		prtList.add(printDeployFile);
		// The upgrade strategy must be set before deploy, because its upgrade type name is sent
		// with the file.
		String upgradeName = this.getUpgradeStrategy().getUpgradeType().name();
		return printBusinessService.deployPrintFile(prtList, upgradeName, null);
	}

}
