/*
 * Stand-in for the host's user service: a theme's CSS is the css of its row in bos_theme.
 */
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserServiceHelper {
  public static String getThemeCSS(String themeNum) {
    return DB.query(DBRoute.base, "SELECT css FROM bos_theme WHERE number = ?", new Object[] { themeNum },
        rs -> rs.next() ? rs.getString(1) : null);
  }
}
