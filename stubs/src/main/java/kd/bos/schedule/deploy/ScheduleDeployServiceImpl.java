/*
 * Stand-in for the host's deploy service of schedule plans. The stand-in host runs no scheduler:
 * it takes the plan and answers what it was given, as deployed.
 */
package kd.bos.schedule.deploy;

import java.util.HashMap;
import java.util.Map;

public class ScheduleDeployServiceImpl implements IScheduleDeployService {
  @Override
  public Map<String, Object> deployXml(Map<String, Object> params, String xml) {
    Map<String, Object> result = new HashMap<>(params);
    result.put("success", true);
    return result;
  }
}
