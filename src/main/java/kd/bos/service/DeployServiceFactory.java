/*
 * The metadata deploy services by the file-name suffix they deploy (".kpdm", ...). A file whose
 * suffix has a service is deployed by that service instead of the metadata engine.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.metadata.IMetadataDeployService;

public class DeployServiceFactory {
	private static final Map<String, IMetadataDeployService> SERVICES = new ConcurrentHashMap<>();

	public static void register(String suffix, IMetadataDeployService service) {
		SERVICES.put(suffix.toLowerCase(), service);
	}

	public static boolean isExistService(String fileName) {
		return getService(fileName) != null;
	}

	public static IMetadataDeployService getService(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? null : SERVICES.get(fileName.substring(dot).toLowerCase());
	}
}
