/*
 * Stand-in for the host's cache of runtime form metadata. A form is a row of the table
 * bos_formmeta (schema.sql): its id (the form number), app, caption, model type, entity, version,
 * whether it is a light extension, and its enabled JS plug-in script ids (comma-separated). The
 * form engine's own forms (error pages) are built in. An unknown form is null.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.container.FormRoot;

public class FormMetadataCache {
  private static final List<String> ENGINE_FORMS = Arrays.asList("bos_error", "bos_error_mobile", "bos_forbidden",
      "bos_notfound", "error_illegalurlparam");

  public static FormConfig getFormConfig(String formId) {
    if (ENGINE_FORMS.contains(formId)) {
      return new FormConfig(formId, "bos", formId, "DynamicFormModel", null, "1", false, new ArrayList<>());
    }
    return DB.query(DBRoute.meta, "SELECT appid, caption, modeltype, entitytypeid, version, lightext, jsplugins FROM bos_formmeta WHERE id = ?",
        new Object[] { formId }, rs -> {
          if (!rs.next()) {
            return null;
          }
          List<Plugin> plugins = new ArrayList<>();
          for (String id : rs.getString(7) == null ? new String[0] : rs.getString(7).split(",")) {
            plugins.add(new Plugin(id.trim(), true));
          }
          return new FormConfig(formId, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
              rs.getBoolean(6), plugins);
        });
  }

  public static String getFormAppId(String formId) {
    FormConfig config = getFormConfig(formId);
    return config == null ? null : config.getAppId();
  }

  public static FormRoot getRootControl(String formId) {
    FormConfig config = getFormConfig(formId);
    return config == null ? null : new FormRoot(config.getJsPlugins());
  }
}
