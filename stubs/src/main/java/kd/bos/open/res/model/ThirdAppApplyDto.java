/*
 * Stand-in for the host's record of a third-party app's access to another account: its code, the
 * target account, and the key pair it signs with.
 */
package kd.bos.open.res.model;

public class ThirdAppApplyDto {
  private String thirdcode;
  private String targetaccountid;
  private String publickey;
  private String secretKey;

  public String getThirdcode() {
    return thirdcode;
  }

  public void setThirdcode(String thirdcode) {
    this.thirdcode = thirdcode;
  }

  public String getTargetaccountid() {
    return targetaccountid;
  }

  public void setTargetaccountid(String targetaccountid) {
    this.targetaccountid = targetaccountid;
  }

  public String getPublickey() {
    return publickey;
  }

  public void setPublickey(String publickey) {
    this.publickey = publickey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  @Override
  public String toString() {
    return "ThirdAppApplyDto{thirdcode=" + thirdcode + ", targetaccountid=" + targetaccountid + "}";
  }
}
