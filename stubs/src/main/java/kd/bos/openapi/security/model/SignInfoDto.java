/*
 * Stand-in for the host's digest-signature input: body, time stamp, nonce and auth type.
 */
package kd.bos.openapi.security.model;

public class SignInfoDto {
  private String content;
  private String dateTime;
  private String signatureNonce;
  private String authType;

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getDateTime() {
    return dateTime;
  }

  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  public String getSignatureNonce() {
    return signatureNonce;
  }

  public void setSignatureNonce(String signatureNonce) {
    this.signatureNonce = signatureNonce;
  }

  public String getAuthType() {
    return authType;
  }

  public void setAuthType(String authType) {
    this.authType = authType;
  }
}
