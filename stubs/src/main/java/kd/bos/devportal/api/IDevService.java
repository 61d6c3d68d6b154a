/*
 * Stand-in for the host's developer-portal service.
 */
package kd.bos.devportal.api;

public interface IDevService {
  void clearUserAppPermission(Long userId);

  void clearUserCloudPermission(Long userId);
}
