/*
 * Stand-in for the host's open-API security service.
 */
package kd.bos.openapi.security;

import kd.bos.openapi.security.model.SignInfoDto;

public interface ApiSecurityService {
  String signingBySha256(String key, SignInfoDto signInfo);
}
