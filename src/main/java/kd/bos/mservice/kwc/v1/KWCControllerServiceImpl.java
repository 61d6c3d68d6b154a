/*
 * Implements KWCControllerService by passing each request unchanged to a new RequestDispatcher per
 * call and returning its result as is, so no dispatcher state is kept between requests.
 */
package kd.bos.mservice.kwc.v1;

import java.util.Map;

import kd.bos.mvc.kwc.v1.handler.RequestDispatcher;

public class KWCControllerServiceImpl implements KWCControllerService {

    @Override
    public Object dispatch(String httpMethod, String pathInfo, Map<String, Object> query, Object body,
                           Map<String, Object> head) {
        RequestDispatcher requestDispatcher = new RequestDispatcher();
        return requestDispatcher.dispatch(httpMethod, pathInfo, query, body, head);
    }
}
