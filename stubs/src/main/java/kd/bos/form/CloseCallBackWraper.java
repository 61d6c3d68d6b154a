/*
 * Stand-in for the host's notice that a child page was closed, sent to its parent page.
 */
package kd.bos.form;

public class CloseCallBackWraper {
  private String pageId;

  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }
}
