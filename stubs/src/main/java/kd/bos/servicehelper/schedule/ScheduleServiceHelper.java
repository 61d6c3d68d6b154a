/*
 * Stand-in for the host's schedule service. The stand-in host runs no scheduler, so there are no
 * gray schedules to stop.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;

public class ScheduleServiceHelper {
  public static void stopGray(Map<String, Object> params) {
  }
}
