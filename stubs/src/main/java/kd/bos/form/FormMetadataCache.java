/*
 * Stand-in for the host's form metadata cache. The stand-in holds no runtime form metadata, so a
 * form's configuration carries its number as the caption.
 */
package kd.bos.form;

public class FormMetadataCache {
  public static FormConfig getFormConfig(String formNumber) {
    return new FormConfig(formNumber);
  }
}
