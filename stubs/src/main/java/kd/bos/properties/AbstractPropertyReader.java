/*
 * Stand-in for the host's reader of a properties file on the class path, loaded once, with the
 * class loader that the subclass names.
 */
package kd.bos.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {
  private Properties properties;

  protected abstract String getConfigFileName();

  protected ClassLoader getClassLoader() {
    return getClass().getClassLoader();
  }

  protected synchronized String getProperty(String key) {
    if (properties == null) {
      properties = new Properties();
      try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
        if (in != null) {
          properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
      } catch (IOException e) {
        throw new IllegalStateException(getConfigFileName(), e);
      }
    }
    return properties.getProperty(key);
  }
}
