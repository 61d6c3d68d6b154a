/*
 * The hot extension-jar deploy service, reached by its name: deployJar takes the JSON request and
 * answers with the JSON of its result.
 */
package kd.bos.service.upgrade;

public interface JarDeployService {
	String deployJar(String deployInfo);
}
