/*
 * A service that deploys the metadata files of one kind (by file name) itself.
 */
package kd.bos.service.metadata;

import java.util.List;

public interface IMetadataDeployService {
	MetadataDeployResult deploy(List<MetadataDeployFile> files);
}
