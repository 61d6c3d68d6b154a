/*
 * Stand-in for the host's JSON serialization, through Jackson: beans by their getters, unknown
 * properties ignored when reading.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class SerializationUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
      .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

  public static String toJsonString(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new KDException(e, new ErrorCode("json", e.getMessage()));
    }
  }

  public static <T> T fromJsonString(String json, Class<T> type) {
    try {
      return MAPPER.readValue(json, type);
    } catch (IOException e) {
      throw new KDException(e, new ErrorCode("json", e.getMessage()));
    }
  }
}
