/*
 * Stand-in for the host's builder of runtime metadata from design metadata, for an app group under
 * an upgrade strategy. The stand-in builds no runtime metadata: it finds no form to rebuild, and a
 * rebuild or a clear of its caches has nothing to do.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.upgrade.UpgradeStrategy;

public class MetaRebuilder {
  public MetaRebuilder(String appGroup) {
  }

  public MetaRebuilder(UpgradeStrategy strategy) {
  }

  public MetaRebuilder(String appGroup, UpgradeStrategy strategy) {
  }

  public List<BuildFormDesignMeta> getAllRebuildFormDesignMeta() {
    return new ArrayList<>();
  }

  public List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> masterIds) {
    return new ArrayList<>();
  }

  public Map<String, String> getRuntimeMetaVersion(List<String> numbers) {
    return new HashMap<>();
  }

  public Map<String, Long> getMetaVersion(String appNumber) {
    return new HashMap<>();
  }

  public Map<String, Long> getMetaLVersion(String appNumber, String localeId) {
    return new HashMap<>();
  }

  public void rebuildRuntimeMetaById(String formId) {
  }

  public void rebuildRuntimeAppMetaById(String appId) {
  }

  public void rebuildRuntimeAppMetaByNumber(String appNumber) {
  }

  public void clearCache(List<BuildFormDesignMeta> metas) {
  }

  public void clearAppCache(String id, String masterId) {
  }

  public void cleanAllAppMetadataCache() {
  }
}
