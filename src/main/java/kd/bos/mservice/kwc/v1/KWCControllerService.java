/*
 * KWC controller service: one HTTP-like request in, the dispatcher's answer out.
 */
package kd.bos.mservice.kwc.v1;

import java.util.Map;

public interface KWCControllerService {

    Object dispatch(String httpMethod, String pathInfo, Map<String, Object> query, Object body, Map<String, Object> head);
}
