/*
 * Runs the pre-upgrade metadata step for one app package. It deploys the package metadata and
 * rebuilds the affected metas through the MetadataProcessor base. It then records which apps own
 * changed forms, so DeployPackageApp can rebuild their menus after the update. The finalize step
 * does no work here. The rollback hook accepts only the PRE_UPGRADE, UPGRADE and COMPLETED phases.
 */
package kd.bos.service.upgrade.process;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.service.upgrade.after.DeployPackageApp;
import kd.bos.service.upgrade.core.RollbackTask;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;

class PreUpgradeMetadataProcessor extends MetadataProcessor {

	public PreUpgradeMetadataProcessor(UpgradeContext context) {
        super(context);
	}

    /**
     * The order is fixed: the changed-number list is read only after the deploy and rebuild steps,
     * which are expected to fill it.
     */
    @Override
	protected void processPreUpgrade(DeployAppInfo appInfo) {

        executeDeployMeta(appInfo);

        rebuildMetas(appInfo);

        /**
         * 记录需要重新构建菜单的集合，以供应用相关服务在更新结束后的重构工作
         */
        if (!getNumChangedList().isEmpty()) {
            recordAfterRebuildApp(getNumChangedList());
        }
    }

    /**
     * 查出变更表单所在的应用，记录为需要重新构建菜单的应用
     */
    private void recordAfterRebuildApp(List<String> numChangedList) {
        SqlBuilder sql = new SqlBuilder();
        // The menu runtime table name depends on the upgrade strategy, so the query reads
        // whichever variant of T_META_MENURUNTIME the strategy points to.
        String tableName = UpgradeHelper.getTableName("T_META_MENURUNTIME", getContext().getParam().getUpgradeStrategy());
        sql.append(String.format("select FId, FAppId, FFormId from %s where", tableName), new Object[0]);
        // Builds an IN clause over the changed form ids. The caller checks that the list is
        // non-empty, so the clause is never empty.
        sql.appendIn("FFormId", numChangedList.toArray());
        ResultSetHandler<Set<String>> action = new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                // A set removes duplicates, so an app owning several changed forms is queued for
                // rebuild only once.
                Set<String> appIds = new HashSet<>(10);
                while (rs.next()) {
                    String appId = rs.getString("FAppId");
                    appIds.add(appId);
                }
                return appIds;
            }
        };
        Set<String> appIds = DB.query(DBRoute.meta, sql, action);
        // Nothing is handed to DeployPackageApp when no menu entry references the changed forms.
        if (!appIds.isEmpty()) {
            DeployPackageApp.addAfterRebuildApps(appIds);
        }
    }

    @Override
	protected void processFinalize(DeployAppInfo appInfo) {

    }

    @Override
    public void performRollback(DeployAppInfo appInfo) {
        // Any phase other than the three listed throws IllegalArgumentException with the phase
        // name.
        switch (getContext().getUpgradePhase()) {
            case PRE_UPGRADE:
            case UPGRADE:
            case COMPLETED:
                try {
                    for (RollbackTask task : getContext().getRollbackStack()) {
                    }
                } catch (Exception e) {
                }
                break;
            default:
                throw new IllegalArgumentException("BlueGreenMetadataProcessor unsupported UpgradePhase: "
                        + getContext().getUpgradePhase().name());
        }
    }
}
