/*
 * Stand-in for the host's date helper.
 */
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {
  public static Date addMonths(Date date, int months) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.add(Calendar.MONTH, months);
    return c.getTime();
  }
}
