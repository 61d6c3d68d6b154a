/*
 * Stand-in for the host's capacity-limit error codes.
 */
package kd.bos.capacity.limiter;

import kd.bos.exception.ErrorCode;

public class CapacityErrorCode {
  public static final ErrorCode overCapacity = new ErrorCode("bos.overCapacity", "%s");
}
