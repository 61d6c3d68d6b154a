/*
 * Stand-in for the host's web-API plug-in of a bill: the host's web API creates the plug-in class
 * it is given and calls doCustomService with the request's parameters.
 */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
  ApiResult doCustomService(Map<String, Object> params);
}
