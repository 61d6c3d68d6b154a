/*
 * Splits the form designs to rebuild into task groups, one per available metadata service node
 * (DePaUtil.SERVICE_MAXNODES), in contiguous slices of as equal a size as possible. Each group gets
 * a new dispatch task id and carries the deploy task id, version and app group.
 */
package kd.bos.service.upgrade.after;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.service.upgrade.DeployPackageParam;

public class RebuildStrategy {

	public static List<BuildTaskGroup> getTaskGroup(List<BuildFormDesignMeta> metas, DeployPackageParam dpParam) {
		List<BuildTaskGroup> groups = new ArrayList<>();
		int nodes = Math.max(1, DePaUtil.SERVICE_MAXNODES);
		int size = (metas.size() + nodes - 1) / nodes;
		for (int i = 0; i < metas.size(); i += size) {
			List<BuildFormDesignMeta> slice = new ArrayList<>(metas.subList(i, Math.min(i + size, metas.size())));
			groups.add(new BuildTaskGroup(dpParam.getTaskId(), DB.genGlobalLongId(), dpParam.getVer(), slice, dpParam.getAppGroup()));
		}
		return groups;
	}
}
