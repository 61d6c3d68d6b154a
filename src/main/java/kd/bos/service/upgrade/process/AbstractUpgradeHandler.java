/*
 * Runs the single upgrade phase named by the context and records its outcome in the deploy log.
 * execute logs the start and dispatches by phase to prepare, to a version check plus processor, or
 * to the before, pre-upgrade finalize or finalize step. On success it marks the deploy state
 * finished and calls setUpgradeStatus. Any exception goes to handleError, which logs it with its
 * stack trace, adds it to the result and saves a failed DeployInfo record. Subclasses supply the
 * upgrade processor and may fill in the empty hooks.
 */
package kd.bos.service.upgrade.process;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.IndustryVersion;
import kd.bos.service.upgrade.StandardVersion;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

import org.jetbrains.annotations.NotNull;

abstract class AbstractUpgradeHandler implements UpgradePhaseHandler {
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    @Override
    public final void execute(UpgradeContext context) {
        try {
            outLogInfo(context, "deploy phase:" + context.getUpgradePhase().name() + " begin...");
            DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
            String instanceId = context.getDeployState().getDeployInstanceId();
            outLogInfo(context, String.format(ResManager.loadKDString("预升级开始执行，预升级id：%1$s，taskid：%2$s，执行的服务实例为：%3$s", "AbstractUpgradeHandler_0", BOS_MSERVICE_FORM), context.getUpgradeId(), context.getParam().getTaskId(), instanceId));
            switch (context.getUpgradePhase()) {
                case PREPARE:
                    upgradePrepare(context);
                    break;
                case PRE_UPGRADE:
                // Both phases first check the package version, which also stores the chosen
                // version object on the context. They then run the processor from the subclass.
                case UPGRADE:
                    // 检查升级包版本
                    checkVer(context);

                    UpgradeProcessor upgradeProcessor = getUpgradeProcess(context);
                    upgradeProcessor.execute();
                    break;
                case UPGRADE_BEFORE:
                    upgradeBefore(context);
                    break;
                case PRE_UPGRADE_COMPLETED:
                    preUpgradeFinalize(context);
                    break;
                case COMPLETED:
                    upgradeFinalize(context);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid UpgradePhase '" + context.getUpgradePhase().name() + "'");
            }
            // 表示处理完毕
        } catch (Exception e) {
            // Returning here skips finish, setUpgradeStatus and the publish log, so a failed phase
            // is never marked finished.
            handleError(context, e, true);
            return;
        }

        context.getDeployState().finish();
        setUpgradeStatus(context);
        outLogInfo(context, "deploy phase:" + context.getUpgradePhase().name() + " publish!");
    }

    private void upgradePrepare(final UpgradeContext context) {
        PrepareProcessor prepareProcessor = new PrepareProcessor(context);
        prepareProcessor.execute();
    }

    /**
     * Must not return null, because execute calls execute on the result directly.
     */
    @NotNull
    protected abstract UpgradeProcessor getUpgradeProcess(UpgradeContext context);

    protected void preUpgradeFinalize(UpgradeContext context){
        PreUpgradeFinalizeProcessor preUpgradeFinalizeProcessor = new PreUpgradeFinalizeProcessor(context);
        preUpgradeFinalizeProcessor.execute();
    }

    /**
     * 预升级结束
     */
    protected void upgradeFinalize(UpgradeContext context) {
    }

    /**
     * 设置预升级状态
     */
    protected void setUpgradeStatus(UpgradeContext context) {
    }

    protected void upgradeBefore(UpgradeContext context) {
    }

    /**
     * 准备好版本信息
     */
    private AbsractVersion getVerInfo(DeployParam param) {
        // A blank product number, cosmic_biz or cosmic_bos (compared case-insensitively) selects
        // StandardVersion. Every other product number selects IndustryVersion. Each choice is
        // logged with the product number.
        AbsractVersion verInfo = null;
        String productNumber = param.getProductNumber();
        String fullVer = param.getFullVer();
        long taskId = param.getTaskId();
        if (StringUtils.isBlank(productNumber)) {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 为空，将读取标准db version", "MQDeployServiceImpl_43", BOS_MSERVICE_FORM), productNumber));
            verInfo = new StandardVersion(param);
        } else if ("cosmic_biz".equalsIgnoreCase(productNumber) || "cosmic_bos".equalsIgnoreCase(productNumber)) {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 将读取标准db version", "MQDeployServiceImpl_44", BOS_MSERVICE_FORM), productNumber));
            verInfo = new StandardVersion(param);
        } else {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 将读取Industry version", "MQDeployServiceImpl_45", BOS_MSERVICE_FORM), productNumber));
            verInfo = new IndustryVersion(param);
        }

        return verInfo;
    }

    private void checkVer(UpgradeContext context) {
        DeployParam param = context.getParam();
        String fullVer = param.getFullVer();
        AbsractVersion verInfo = getVerInfo(param);
        context.setVersion(verInfo);

        String dbVer = verInfo.getVer();
        // Failing either the current-version check or the dependency check aborts the phase. The
        // message is added to the result and the log before the KDException reaches the catch in
        // execute, where handleError records it again.
        if (!verInfo.checkVer() || !verInfo.checkRely()) {
            String message = String.format(ResManager.loadKDString("当前版本检查或依赖版检查失败，fullVer:%1$s, dbVer: %2$s, relyOn:%3$s ", "MQDeployServiceImpl_0", BOS_MSERVICE_FORM),
                    fullVer, dbVer, param.getRelyOn());
            context.getResult().addError(message);
            DeployLog.info(context.getParam().getTaskId(), fullVer, DeployCategory.Package, message);
            ErrorCode verCheckError = new ErrorCode("bos.upgrade.versionCheckError", message);
            throw new KDException(verCheckError, new Object[]{message});
        }
    }

    protected void handleError(UpgradeContext context, Exception e, boolean isLogStackTrace) {
        DeployParam param = context.getParam();
        long taskId = param.getTaskId();
        String fullVer = param.getFullVer();

        // When isLogStackTrace is set, the stack trace is appended to the message that is logged
        // and added to the result.
        String msg = e.getMessage();
        if (isLogStackTrace) {
            if (msg == null) {
                msg = "";
            }
            //接口返回的错误消息需要将堆栈错误消息也带上
            msg = msg + " stack: " + DeployLog.getExceptionStackTraceMessage(e);
        }

        DeployLog.error(taskId, fullVer, DeployCategory.Package, msg, e);
        context.getResult().addError(msg);

        DeployInfo info = new DeployInfo();
        info.setId(taskId);
        info.setUpgradeId(context.getUpgradeId());
        // Stores the phase as the first character of its value; result '0' marks the failure.
        info.setPhase(context.getUpgradePhase().getValue().charAt(0));
        info.setResult('0');
        info.setExecTime(new Date());
        DeployInfo.saveDeployInfo(info);
    }

    private void outLogInfo(UpgradeContext context, String msg) {
        long taskId = context.getParam().getTaskId();
        String fullVer = context.getParam().getFullVer();
        DeployLog.info(taskId, fullVer, DeployCategory.Package, msg);
    }

}
