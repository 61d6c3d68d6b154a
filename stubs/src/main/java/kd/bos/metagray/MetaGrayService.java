/*
 * Stand-in for the host's gray-release records, kept in this process: the release of each app
 * group and the metadata deployed into it.
 */
package kd.bos.metagray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;

public class MetaGrayService {
  private static final Map<String, GrayInfo> GRAYS = new ConcurrentHashMap<>();
  private static final List<MetaGrayInfo> METAS = new CopyOnWriteArrayList<>();

  public void saveGrayInfo(GrayInfo info) {
    GRAYS.put(info.getAppGroup(), info);
  }

  public GrayInfo getGrayInfo(String appGroup) {
    return GRAYS.get(appGroup);
  }

  public void updateGrayInfoStatus(String appGroup, String status) {
    GrayInfo info = GRAYS.get(appGroup);
    if (info != null) {
      info.setReleaseStatus(status);
    }
  }

  public void releaseGrayInfo(String appGroup) {
    updateGrayInfoStatus(appGroup, "1");
  }

  public void saveMetaGrayInfo(List<MetaGrayInfo> metas) {
    METAS.addAll(metas);
  }

  public List<MetaGrayInfo> getMasterMetaGrayInfoByGroup(String appGroup) {
    return METAS.stream().filter(m -> appGroup.equals(m.getAppGroup())).collect(Collectors.toCollection(ArrayList::new));
  }

  public List<GrayAppInfo> getGrayAppInfo(String appGroup) {
    return getMasterMetaGrayInfoByGroup(appGroup).stream().map(MetaGrayInfo::getAppId).distinct().map(GrayAppInfo::new)
        .collect(Collectors.toList());
  }

  public void removeGrayMeta(String appGroup) {
    METAS.removeIf(m -> appGroup.equals(m.getAppGroup()));
  }
}
