/*
 * Drives deployment of a parsed upgrade package app by app, then records the outcome. execute
 * first runs beforeExecute to parse the package into the context's phase data, narrows the apps to
 * the requested ids, and passes each app through deployByAppId, which runs the script, metadata
 * and jar executors selected by the preExecType bit mask. The context is shared state throughout:
 * it supplies the parameters, collects errors and warnings in its result, and holds the rollback
 * stack and the temporary package file. When an app fails, rollBack runs and error info is saved;
 * in every case the temp file is then deleted unless the package is kept.
 */
package kd.bos.service.upgrade.process;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TXImplicitHint;
import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.core.PreUpgradePhaseStrategy;
import kd.bos.service.upgrade.core.RollbackTask;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

class UpgradeProcessor {
   private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
   private ScriptExecutor scriptExecutor;
   private MetadataProcessor metadataProcessor;
   private JarDeployExecutor jarDeployExecutor;
   private final UpgradeContext context;
   private final UpgradeType upgradeType;
   /**
    * Static, so one value applies to every processor; when true, the temp file is always deleted
    * after execute.
    */
   private static boolean forceUnZip = false;
   private static final String deploy_dm_forceunzip = "deploy.dm.forceunzip";


   static{
      forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip));
      // The listener ignores newValue and rereads the system property, so the flag follows the
      // property rather than the value passed to the callback.
      ConfigurationUtil.observeChange(deploy_dm_forceunzip, new ConfigurationChangeListener() {
         public void onChange(Object key, Object newValue) {
            forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip));
         }
      } );
   }

   public UpgradeContext getContext() {
      return this.context;
   }

   public UpgradeProcessor(UpgradeContext context, UpgradeType upgradeType) {
      this.context = context;
      this.upgradeType = upgradeType;
      this.jarDeployExecutor = new JarDeployExecutor(context);
      // Only a pre-upgrade filters its scripts. In the UPGRADE phase the metadata processor built
      // just below is replaced (by the gray one when the parameters carry an app group), so the
      // pre-upgrade one is used only in other phases.
      this.scriptExecutor = upgradeType == UpgradeType.PRE_UPGRADE ? new PreUpgradeScriptExecutor(context) : new ScriptExecutor(context);
      this.metadataProcessor = new PreUpgradeMetadataProcessor(context);
      UpgradePhase upgradePhase = context.getUpgradePhase();
      if (upgradePhase == UpgradePhase.UPGRADE) {
         this.metadataProcessor = StringUtils.isBlank(context.getParam().getAppGroup()) ? new UpgradeMetadataProcessor(context) : new GrayMetadataProcessor(context);
      }
   }

   
   public void execute() {
      this.beforeExecute();
      DeployInfo deployInfo = (DeployInfo)this.context.getPhaseData().getData();
      DeployResult result = this.context.getResult();
      DeployParam param = this.context.getParam();
      long taskId = param.getTaskId();
      String fullVer = param.getFullVer();
      // Ids are trimmed, lowercased and split on commas, so " A,b" gives ["a", "b"]; the app map
      // is looked up with these lowercased keys.
      String[] appIds = param.getAppIds().trim().toLowerCase().split(",");
      List<DeployAppInfo> appInfoList = new ArrayList( 16);
      // A blank id string still splits into one empty element, so the isBlank check is what makes
      // an empty appIds value mean "deploy every app".
      if (appIds.length != 0 && !StringUtils.isBlank(param.getAppIds())) {
         for (String appId : appIds) {
            DeployAppInfo appInfo = deployInfo.getApp().get(appId);
            // A missing id marks the whole package as failed and logs an error, but the loop goes
            // on and the other listed apps are still deployed.
            if (appInfo == null) {
               deployInfo.setResult('0');
               result.addError(String.format(ResManager.loadKDString("部署包中不存在appid:%s的应用。", "MQDeployServiceImpl_3", "bos-mservice-form", new Object[0]), appId));
               DeployLog.error(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("部署包中不存在appid:%s的应用。", "MQDeployServiceImpl_3", "bos-mservice-form", new Object[0]), appId), null);
            } else {
               appInfoList.add(appInfo);
            }
         }
      } else {
         appInfoList.addAll(deployInfo.getApp().values());
      }

      // Collects the names of apps that have finished deploying.
      List<String> rollBackAppIds = new ArrayList();

      try {
         try {
            for (DeployAppInfo appInfo : appInfoList) {
               // Each app is deployed inside its own implicit-transaction hint, which is closed
               // whatever the outcome; if closing fails while an error is already in flight, that
               // failure is added as a suppressed exception.
               TXImplicitHint hint = TXImplicitHint.newHint( false);
               Throwable e = null;

               try {
                  DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("begin deploy app %s  ...", appInfo.getName()));
                  this.deployByAppId(appInfo);
                  rollBackAppIds.add(appInfo.getName());
                  // Progress is set to 1 only after the app deploys without throwing.
                  appInfo.setProgVal(new BigDecimal( 1));
                  DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("end deploy app %s.", appInfo.getName()));
               } catch (Throwable eTmp) {
                  e = eTmp;
                  throw eTmp;
               } finally {
                  if (hint != null) {
                     if (e != null) {
                        try {
                           hint.close();
                        } catch (Throwable eTmp) {
                           e.addSuppressed(eTmp);
                        }
                     } else {
                        hint.close();
                     }
                  }

               }

               // Runs only after the hint is closed, so app info is saved outside that app's hint.
               DeployPackageInfo.saveDeployInfo(appInfo, appInfo.getClass());
               DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, "save deploy app info finish!");
            }

            DeployLog.info(taskId, fullVer, DeployCategory.Package, "result error size is:" + result.getError().size());
            // Errors are checked before warnings, so a package with both ends as '0'; '5' is set
            // only when the result is still '1' and warnings exist.
            if (result.getError().size() > 0) {
               deployInfo.setResult('0');
            }

            if (deployInfo.getResult() == '1' && result.getWarn().size() > 0) {
               deployInfo.setResult('5');
               DeployLog.warn(taskId, fullVer, DeployCategory.Package, taskId + " update warn !!!");
            }

            // afterExecute sees the final result code before the package info is saved.
            this.afterExecute(deployInfo);
            DeployInfo.saveDeployInfo(deployInfo);
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("save deployinfo %s finish!", deployInfo.getId()));
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "packageInfo result is:" + deployInfo.getResult());
         } catch (Throwable ex) {
            this.rollBack(deployInfo, rollBackAppIds);
            String stackMsg = DeployLog.getExceptionStackTraceMessage(ex);
            DeployLog.error(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("deploy error.堆栈%s", "MQDeployServiceImpl_4", "bos-mservice-form", new Object[0]), stackMsg), ex);
            result.addError(ex.getMessage());
            DeployPackageInfo.saveErrorDeployInfo(taskId, fullVer, deployInfo);
         }
      } catch (Throwable outerEx) {
         // Cleanup on the failure path uses the same keep rule as the normal path below, then
         // rethrows the original error.
         if (this.context.getTempFile() != null) {
            try {
               // the temp file is kept only for zipped packages that carry a dm secret
               if (forceUnZip || param.isUnzip() || !param.isUnzip() && StringUtils.isBlank(param.getDmSecret())) {
                  deleteFile(this.context.getTempFile());
                  DeployLog.info(taskId, fullVer, DeployCategory.Package, "deploy delete temp file finish!");
               }
            } catch (Exception deleteEx) {
               String msg = String.format("deploy error: tempfile %s delete failed!", this.context.getTempFile().getName());
               result.addError(msg);
               DeployLog.error(taskId, fullVer, DeployCategory.Package, msg, deleteEx);
            }
         }

         throw outerEx;
      }

      if (this.context.getTempFile() != null) {
         try {
            // Returning here keeps the temp file when the package is not unzipped and a dm secret
            // is present, unless forceUnZip is set.
            if (!forceUnZip) {
               if (!param.isUnzip() && (param.isUnzip() || !StringUtils.isBlank(param.getDmSecret()))) {
                  return;
               }
            }
            deleteFile(this.context.getTempFile());
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "deploy delete temp file finish!");
         } catch (Exception deleteEx) {
            String msg = String.format("deploy error: tempfile %s delete failed!", this.context.getTempFile().getName());
            result.addError(msg);
            DeployLog.error(taskId, fullVer, DeployCategory.Package, msg, deleteEx);
         }
      }

   }

   /**
    * Deletes depth-first: a directory's children go first, because File.delete does not remove a
    * directory that still has entries; the boolean results of delete are ignored.
    */
   private void deleteFile(File file) {
      if (file.exists()) {
         if (file.isFile()) {
            file.delete();
         } else if (file.isDirectory()) {
            File[] files = file.listFiles();

            for(int i = 0; i < files.length; ++i) {
               this.deleteFile(files[i]);
            }

            file.delete();
         }
      }

   }

   /**
    * Must run before execute reads the context's phase data as a DeployInfo.
    */
   protected void beforeExecute() {
         PackageParser packageParser = new PackageParser(context);
         packageParser.execute();
   }

   protected void afterExecute(DeployInfo deployInfo) {
   }

   protected void executeError() {
   }

   /**
    * preExecType 0 runs all three executors; otherwise each executor runs only when its strategy's
    * bits, masked from preExecType, equal the constant in that check, e.g. a value with only the
    * JAR bit set skips scripts and metadata. Steps always run in the order scripts, metadata,
    * jars.
    */
   protected void deployByAppId(DeployAppInfo appInfo) {
      int preExecType = this.context.getParam().getPreExecType();
      // Any one of the SQL, XML, DDL or DML bits is enough to run the script executor for this
      // app.
      if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.SQL.getValue()) == PreUpgradePhaseStrategy.SQL.getValue() || (preExecType & PreUpgradePhaseStrategy.XML.getValue()) == PreUpgradePhaseStrategy.XML.getValue() || (preExecType & PreUpgradePhaseStrategy.DDL.getValue()) == PreUpgradePhaseStrategy.DDL.getValue() || (preExecType & PreUpgradePhaseStrategy.DML.getValue()) == PreUpgradePhaseStrategy.DML.getValue()) {
         this.scriptExecutor.execute(appInfo);
      }

      if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.META.getValue()) == PreUpgradePhaseStrategy.META.getValue()) {
         this.metadataProcessor.execute(appInfo);
      }

      if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.JAR.getValue()) == PreUpgradePhaseStrategy.JAR.getValue()) {
         this.jarDeployExecutor.execute(appInfo);
      }

   }

   private void rollBack(DeployInfo deployInfo, List<String> rollBackAppIds) {
      long taskId = this.context.getParam().getTaskId();
      String fullVer = this.context.getParam().getFullVer();

      try {
         for (RollbackTask task : this.context.getRollbackStack()) {
         }
      } catch (Exception ex) {
         String stackMsg = DeployLog.getExceptionStackTraceMessage(ex);
         DeployLog.error(taskId, fullVer, DeployCategory.Package, "deploy rollback error. Stacktrace:" + stackMsg, ex);
         this.context.getResult().addError(ex.getMessage());
         DeployPackageInfo.saveErrorDeployInfo(taskId, fullVer, deployInfo);
      }

   }
}
