/*
 * Stand-in for the host's attachment service.
 */
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

public interface IAttachmentModelProxy {
  List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey);
}
