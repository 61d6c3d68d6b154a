/*
 * Stand-in for the host's deploy service of schedule plans.
 */
package kd.bos.schedule.deploy;

import java.util.Map;

public interface IScheduleDeployService {
  Map<String, Object> deployXml(Map<String, Object> params, String xml);
}
