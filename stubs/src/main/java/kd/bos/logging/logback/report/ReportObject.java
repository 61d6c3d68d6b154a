/*
 * Stand-in for the host's report record: tags by name.
 */
package kd.bos.logging.logback.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportObject {
  private final Map<String, String> tags = new LinkedHashMap<>();

  public void tag(String name, String value) {
    tags.put(name, value);
  }

  @Override
  public String toString() {
    return tags.toString();
  }
}
