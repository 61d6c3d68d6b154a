/*
 * Stand-in for the host's print service. It holds no print engine: it takes the templates and
 * answers with the names it deployed.
 */
package kd.bos.mservice.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mservice.print.param.PrintDeployFile;

public class BosPrintBusinessServiceImpl implements BosPrintBusinessService<Object> {
  @Override
  public Map<String, Object> deployPrintFile(List<PrintDeployFile> files) {
    return deployPrintFile(files, null, null);
  }

  @Override
  public Map<String, Object> deployPrintFile(List<PrintDeployFile> files, String upgradeType, Object option) {
    Map<String, Object> result = new HashMap<>();
    result.put("success", true);
    result.put("files", files.stream().map(PrintDeployFile::getFileName).collect(Collectors.toList()));
    return result;
  }
}
