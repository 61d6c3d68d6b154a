/*
 * Stand-in for the host's schedule manager service.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {
  void refreshScheduleWheel();
}
