/*
 * Stand-in for the host's store of hot-deployed extension jars of this node: the jars by name
 * (each a map with name, desc, jar bytes, app and isv) and whether hot deploy is enabled. reset
 * reloads the node's jars of the account, which the stand-in holds in memory already.
 */
package kd.bos.upgrade;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtJarApi {
  private static final Map<String, Map<String, Object>> JARS = new ConcurrentHashMap<>();
  private static volatile boolean enabled;

  public static void save(List<Map<String, Object>> jars) {
    jars.forEach(jar -> JARS.put((String) jar.get("name"), jar));
  }

  public static void delete(List<Object[]> names) {
    names.forEach(name -> JARS.remove(String.valueOf(name[0])));
  }

  public static void clear() {
    JARS.clear();
  }

  public static void enableDeployJar() {
    enabled = true;
  }

  public static void disableDeployJar() {
    enabled = false;
  }

  public static void reset(String accountId) {
  }
}
