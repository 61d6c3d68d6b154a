/*
 * Stand-in for the host's open-API error codes.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
  HTTP_INTERNAL_ERROR
}
