/*
 * Stand-in for the host's client of background tasks: this host runs no tasks for a session, so
 * there are none to end.
 */
package kd.bos.schedule.form;

public class TaskClientProxy {
  public static void sessionEnd() {
    // no session tasks
  }
}
