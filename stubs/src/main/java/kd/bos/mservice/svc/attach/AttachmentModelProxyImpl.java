/*
 * Stand-in for the host's attachment service: the attachments of a data row's attachment panel
 * are rows of bos_attachment (id, name, url).
 */
package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AttachmentModelProxyImpl implements IAttachmentModelProxy {
  @Override
  public List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
    return DB.query(DBRoute.base, "SELECT id, name, url FROM bos_attachment WHERE formid = ? AND pkid = ? AND panelkey = ? ORDER BY id",
        new Object[] { formId, String.valueOf(pkId), attachmentPanelKey }, rs -> {
          List<Map<String, Object>> attachments = new ArrayList<>();
          while (rs.next()) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("id", rs.getString(1));
            attachment.put("name", rs.getString(2));
            attachment.put("url", rs.getString(3));
            attachments.add(attachment);
          }
          return attachments;
        });
  }
}
