/*
 * Stand-in for the host's open-API security factory. Its service signs with HMAC-SHA256 under the
 * key, over the auth type, time stamp, nonce and body joined by line breaks, as hex.
 */
package kd.bos.openapi.base.security.api.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.security.ApiSecurityService;

public class ApiSecurityFactory {
  public static ApiSecurityService getApiSecurityService() {
    return (key, info) -> {
      try {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String text = info.getAuthType() + "\n" + info.getDateTime() + "\n" + info.getSignatureNonce() + "\n" + info.getContent();
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
          hex.append(String.format("%02x", b));
        }
        return hex.toString();
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    };
  }
}
