/*
 * Stand-in for the host's database instance of an account; the stand-in has the one H2 database.
 */
package kd.bos.dc.api.model;

public class DBInstance {
  private final String routeKey;

  public DBInstance(String routeKey) {
    this.routeKey = routeKey;
  }

  public String getDbtype() {
    return "H2";
  }

  public String getDbip() {
    return "127.0.0.1";
  }

  public String getDbport() {
    return "0";
  }

  public String getDBInsatnce() {
    return System.getProperty("db.url", "jdbc:h2:mem:bos");
  }

  public String getDbuser() {
    return "sa";
  }

  public String getRouteKey() {
    return routeKey;
  }
}
