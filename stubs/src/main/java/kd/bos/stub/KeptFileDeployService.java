/*
 * Stand-in for the deploy services of the other platform modules that own metadata files by their
 * suffix: permission (.perm) and script (.ksc, .ksin) files. The Host registers one for these
 * suffixes when it starts; it keeps the files that it is handed, by name, and answers success.
 */
package kd.bos.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.DeployServiceFactory;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;

public class KeptFileDeployService implements IMetadataDeployService {
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

  public static void register() {
    KeptFileDeployService service = new KeptFileDeployService();
    for (String suffix : new String[] { ".perm", ".ksc", ".ksin" }) {
      DeployServiceFactory.register(suffix, service);
    }
  }

  /** The names of the files kept so far. */
  public static Set<String> getFileNames() {
    return new TreeSet<>(FILES.keySet());
  }

  @Override
  public MetadataDeployResult deploy(List<MetadataDeployFile> files) {
    files.forEach(file -> FILES.put(file.getFileName(), file.getContentBytes()));
    return new MetadataDeployResult();
  }
}
