/*
 * Narrows the base script filter for pre-upgrade runs. For each script it first asks the base
 * filter, then applies the preExecType bit flags to split SQL scripts into DDL and DML passes.
 * After that the phase rules apply: during PRE_UPGRADE, an explicit deployScripts list overrides
 * everything else. Without such a list, only scripts marked pre-upgrade run, and only if they have
 * no plugin or a StandUpgradePlugin. XML files get their own filter and run in PRE_UPGRADE only
 * when they are named in the list. Every skip is logged when upgradeScriptOutPutLog is set.
 */
package kd.bos.service.upgrade.process;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.StandUpgradePlugin;
import kd.bos.service.upgrade.core.PreUpgradePhaseStrategy;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.SqlScript;

/**
 * <p>PreUpgradeScriptExecutor</p>
 * 预升级脚本执行器，按预升级阶段过滤要执行的脚本。
 */
class PreUpgradeScriptExecutor extends ScriptExecutor {

    public PreUpgradeScriptExecutor(UpgradeContext context) {
        super(context);
    }

    @Override
    protected boolean executableFilter(SqlScript sqlScript, long taskId, String fullVer) {
        // The parent's decision is checked first, so a script the base filter rejects is never
        // brought back here.
        boolean isExecute = super.executableFilter(sqlScript, taskId, fullVer);
        if (!isExecute) {
            return isExecute;
        }

        // preExecType is a bit set; the tests below mask it with the DDL and DML strategy values
        // and compare the result with those values.
        int preExecType = getContext().getParam().getPreExecType();
        String scriptPath = sqlScript.getFilePath();
        // Backslashes are normalised only for the log text; the filtering itself uses the script
        // name and flags.
        scriptPath = scriptPath.replace("\\", "/");
        if ("sql".equals(sqlScript.getFileType())) {
            // The branch order matters. When both bits are set, this first branch wins and no SQL
            // script is skipped for its kind. With only the DDL bit, non-DDL scripts are dropped.
            // With only the DML bit, DDL scripts are dropped. With neither bit set, the script
            // falls through unchanged to the phase checks.
            if ((preExecType & PreUpgradePhaseStrategy.DDL.getValue()) == PreUpgradePhaseStrategy.DDL.getValue()
                    && (preExecType & PreUpgradePhaseStrategy.DML.getValue()) == PreUpgradePhaseStrategy.DML.getValue()) {
                //同步执行ddl和dml
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("preExecType：%1$s脚本：%2$s，执行类型sql", "PreUpgradeScriptExecutor_5",
                                    "bos-mservice-form"), preExecType, scriptPath));
                }
            } else if ((preExecType & PreUpgradePhaseStrategy.DDL.getValue()) == PreUpgradePhaseStrategy.DDL.getValue()
                    && !sqlScript.isDDL()) {
                //仅ddl
                //dml脚本在DDL阶段跳过执行
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(
                                    ResManager.loadKDString("preExecType：%1$s，脚本：%2$s，DML脚本，预升级执行DDL阶段跳过", "PreUpgradeScriptExecutor_3",
                                            "bos-mservice-form"), preExecType, sqlScript.getName()));
                }
                // A DML script in a DDL-only pass is rejected before the deployScripts list is
                // consulted, so listing it explicitly does not make it run.
                return false;
            } else if ((preExecType & PreUpgradePhaseStrategy.DML.getValue()) == PreUpgradePhaseStrategy.DML.getValue()
                    && sqlScript.isDDL()) {
                //仅dml
                //ddl脚本不执行
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(
                                    ResManager.loadKDString("preExecType：%1$s，脚本：%2$s，DDL脚本，预升级执行DML阶段跳过", "PreUpgradeScriptExecutor_4",
                                            "bos-mservice-form"), preExecType, sqlScript.getName()));
                }
                // Likewise, a DDL script is rejected in a DML-only pass even if it is named in
                // deployScripts.
                return false;
            }
        } else {
            // Any file type other than "sql" is only logged here and goes on to the phase checks.
            if (upgradeScriptOutPutLog) {
                DeployLog.info(taskId, fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("preExecType：%1$s脚本：%2$s，执行类型xml", "PreUpgradeScriptExecutor_6",
                                "bos-mservice-form"), preExecType, scriptPath));
            }
        }

        // The phase rules apply only to PRE_UPGRADE; every other phase accepts whatever survived
        // the checks above.
        if (getContext().getUpgradePhase() == UpgradePhase.PRE_UPGRADE) {
            Set<String> deployScripts = getContext().getParam().getDeployScripts();
            //1、判断是否预升级指定脚本，若是则执行
            if (deployScripts != null && !deployScripts.isEmpty()) {
                // Matching is by exact script name, not by path. With deployScripts {"a.sql"}, a
                // script named "b.sql" returns false even if it is flagged pre-upgrade.
                boolean contains = deployScripts.contains(sqlScript.getName());
                if (!contains && upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("预升级阶段仅执行脚本：%1$s，脚本：%2$s跳过执行", "PreUpgradeScriptExecutor_7",
                                    "bos-mservice-form"), deployScripts, sqlScript.getName()));
                }
                // A non-empty list is final: isPreUpgrade and the plugin type are not checked for
                // listed scripts.
                return contains;
            }
            //2、判断是否可以在预升级执行
            if (!sqlScript.isPreUpgrade()) {
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("脚本：%s，非预升级脚本，预升级阶段跳过", "PreUpgradeScriptExecutor_0",
                                    "bos-mservice-form"), sqlScript.getName()));
                }
                // Without an explicit list, a script must carry the pre-upgrade flag to run in
                // this phase.
                return false;
            } else if (sqlScript.getPlugin() != null && !(sqlScript.getPlugin() instanceof StandUpgradePlugin)) {
                // 预升级不执行非java的升级插件
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Script,
                            String.format(
                                    ResManager.loadKDString("预升级阶段不执行非java类型的升级插件，脚本：%1$s跳过执行", "PreUpgradeScriptExecutor_8",
                                            "bos-mservice-form"), sqlScript.getName()));
                }
                // A script with no plugin passes; one whose plugin is anything but a
                // StandUpgradePlugin is skipped.
                return false;
            }
        } else if (getContext().getUpgradePhase() == UpgradePhase.UPGRADE) {
            return true;
        }

        return true;
    }

    /**
     * Does not call the base XML filter; outside PRE_UPGRADE every XML file is accepted.
     */
    @Override
    protected boolean executeXmlFilter(String fileName, long taskId, String fullVer) {
        if (getContext().getUpgradePhase() == UpgradePhase.PRE_UPGRADE) {
            Set<String> deployScripts = getContext().getParam().getDeployScripts();
            //1、判断是否预升级指定脚本，若是则执行
            if (deployScripts != null && !deployScripts.isEmpty()) {
                // Uses the same deployScripts set as SQL scripts, matched against the bare file
                // name.
                boolean contains = deployScripts.contains(fileName);
                if (!contains && upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Xml,
                            String.format(ResManager.loadKDString("预升级阶段仅执行脚本：%1$s，脚本：%2$s跳过执行", "PreUpgradeScriptExecutor_7",
                                    "bos-mservice-form"), deployScripts, fileName));
                }
                return contains;
            } else {
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(taskId, fullVer, DeployCategory.Xml,
                            String.format(ResManager.loadKDString("预升级阶段不执行XML脚本，脚本：%1$s跳过执行", "PreUpgradeScriptExecutor_10",
                                    "bos-mservice-form"), fileName));
                }
                // In PRE_UPGRADE, a null or empty list means no XML file runs at all, unlike SQL
                // scripts, which may still run on their pre-upgrade flag.
                return false;
            }
        }
        return true;
    }
}
