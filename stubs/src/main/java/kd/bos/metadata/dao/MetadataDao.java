/*
 * Stand-in for the host's metadata store. The stand-in host keeps no design or runtime metadata of
 * its own (see MetaRebuilder): versions and runtime metadata are not found, and caches are empty.
 */
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MetadataDao {
  /** Whether a design's merged version is the version its runtime metadata was built from. */
  public static boolean compareRuntimeVersion(String mergeVersion, String runtimeVersion) {
    return mergeVersion != null && Objects.equals(mergeVersion, runtimeVersion);
  }

  public static Map<String, Long> getMetaVersion(String appNumber) {
    return new HashMap<>();
  }

  public static Map<String, Long> getMetaLVersion(String appNumber, String localeId) {
    return new HashMap<>();
  }

  public static String getNumberById(String id) {
    return null;
  }

  public static Object readRuntimeMeta(String id, MetaCategory category) {
    return null;
  }

  public static void cleanAllAppMetadataCache() {
  }

  public static void cleanPreinsdataCache() {
  }

  public static void cleanAllPortalAppCache() {
  }
}
