/*
 * Stand-in for the host's database route. The stand-in has one database, so every route maps
 * to it; the route keeps only its name.
 */
package kd.bos.db;

public class DBRoute {
  public static final DBRoute meta = new DBRoute("meta");
  public static final DBRoute log = new DBRoute("log");
  public static final DBRoute base = new DBRoute("base");
  public static final DBRoute basedata = new DBRoute("basedata");

  private final String routeKey;

  public DBRoute(String routeKey) {
    this.routeKey = routeKey;
  }

  public String getRouteKey() {
    return routeKey;
  }
}
