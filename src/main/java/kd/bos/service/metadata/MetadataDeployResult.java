/*
 * What a metadata deploy service reports: success, its log, the error text and the error level
 * ("error" stops the deploy).
 */
package kd.bos.service.metadata;

import kd.bos.service.upgrade.UpgradeResult;

public class MetadataDeployResult extends UpgradeResult {
	private static final long serialVersionUID = 1L;
}
