/*
 * Stand-in for the host's developer-portal service. The stand-in caches no user permissions, so
 * clearing has nothing to do.
 */
package kd.bos.devportal.api;

public class DevServiceImpl implements IDevService {
  @Override
  public void clearUserAppPermission(Long userId) {
  }

  @Override
  public void clearUserCloudPermission(Long userId) {
  }
}
