/*
 * Stand-in for the host's dictionary of the cloud of each app. The stand-in host has no such
 * dictionary, so callers find the cloud in the metadata tables instead.
 */
package kd.bos.service;

public class CloudAppMappingDictionary {
  public static String getCloudIdBy(String appId) {
    return null;
  }
}
