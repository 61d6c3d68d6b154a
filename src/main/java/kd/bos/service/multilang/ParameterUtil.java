/*
 * Reads the parameters of a multilingual web-API request and packs its reply: toEncrypt
 * gzip-compresses the reply text and encrypts it (GzipUtils.compress with encryption), so the
 * caller unpacks it with GzipUtils.uncompress.
 */
package kd.bos.service.multilang;

import java.io.IOException;
import java.util.Map;

import kd.bos.service.metadata.util.GzipUtils;

public class ParameterUtil {
	private final Map<String, Object> params;

	public ParameterUtil(Map<String, Object> params) {
		this.params = params;
	}

	/** The parameter as text, or null when it is missing. */
	public String getParam(String key) {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}

	public String toEncrypt(String json) throws IOException {
		return GzipUtils.compress(json, "UTF-8");
	}
}
