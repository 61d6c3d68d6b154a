/*
 * Stand-in for the host's form configuration: a form's caption. getContent reads a resource of the
 * form engine (a script) as UTF-8 text.
 */
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FormConfig {
  private final String caption;

  public FormConfig(String caption) {
    this.caption = caption;
  }

  public String getCaption() {
    return caption;
  }

  public static String getContent(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; in != null && (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
