/*
 * Stand-in for the host's print service, of which the upgrade deploys print templates.
 */
package kd.bos.mservice.print;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.print.param.PrintDeployFile;

public interface BosPrintBusinessService<T> {
  Map<String, Object> deployPrintFile(List<PrintDeployFile> files);

  Map<String, Object> deployPrintFile(List<PrintDeployFile> files, String upgradeType, T option);
}
