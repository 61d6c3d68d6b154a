/*
 * Stand-in for the host's schedule manager. The stand-in host runs no scheduler, so its time wheel
 * has no jobs to refresh.
 */
package kd.bos.schedule.api;

public class ScheduleManagerImpl implements ScheduleManager {
  @Override
  public void refreshScheduleWheel() {
  }
}
