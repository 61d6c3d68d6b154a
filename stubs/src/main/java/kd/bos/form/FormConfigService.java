/*
 * Stand-in for the host's form-config service: builds a form's config in the app that owns it.
 */
package kd.bos.form;

import java.util.Map;

public interface FormConfigService {
  Map<String, Object> createConfig(FormShowParameter formParameter);
}
