/*
 * Stand-in for the integration platform's web-API service (service name IscWebApiService).
 * invokeWithRealDataSource calls the web API of that number on the data source of that number, an
 * isc_database_link row whose url is the base address of a remote tenant: it posts the body as
 * JSON to <url>kapi/<number> with the query parameters and headers given, and returns the reply
 * as a map.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.HttpClientUtils;

public class IscWebApiService {
  private static final int TIMEOUT = 60000;

  public Object invokeWithRealDataSource(String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam,
      String dataSourceNumber) throws Exception {
    DynamicObjectCollection rows = EntityStore.query("isc_database_link", "url", new QFilter[] { new QFilter("number", "=", dataSourceNumber) }, null, 1);
    if (rows.isEmpty()) {
      throw new KDBizException("Data source " + dataSourceNumber + " was not found.");
    }
    URIBuilder uri = new URIBuilder(rows.get(0).getString("url") + "kapi/" + number);
    if (queryParam != null) {
      queryParam.forEach((k, v) -> uri.addParameter(k, String.valueOf(v)));
    }
    Map<String, String> headers = new HashMap<>();
    if (header != null) {
      header.forEach((k, v) -> headers.put(k, String.valueOf(v)));
    }
    String reply = HttpClientUtils.postjson(uri.toString(), headers, SerializationUtils.toJsonString(body), TIMEOUT, TIMEOUT);
    return SerializationUtils.fromJsonString(reply, Map.class);
  }
}
