/*
 * Stand-in for the host's behaviour-log record: values by name.
 */
package kd.bos.form.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogObject {
  private final Map<String, String> values = new LinkedHashMap<>();

  public void add(String name, String value) {
    values.put(name, value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
