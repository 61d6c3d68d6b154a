/*
 * Uploads hot-swap JAR files shipped beside a deploy package. It looks for a hotswap directory
 * next to the package file, reads every entry fully into memory, and hands them all together to
 * ExtJarExcutor under the context's upgrade strategy. Work only happens when the pre-execution
 * type allows the JAR phase. Any failure is logged, added to the context result as an error, and
 * marks the deploy info with result '0' instead of propagating.
 */
package kd.bos.service.upgrade.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.core.PreUpgradePhaseStrategy;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

/**
 * JAR包部署
 */
class JarDeployExecutor {
    private final UpgradeContext context;

    public UpgradeContext getContext() {
        return this.context;
    }

    public JarDeployExecutor(UpgradeContext context) {
        this.context = context;
    }

    public final void execute(DeployAppInfo appInfo) {
        int preExecType = this.context.getParam().getPreExecType();
        // A preExecType of 0 always runs the upload. Otherwise, the bitwise AND with the JAR phase
        // value must equal 32; any other result skips it without logging.
        if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.JAR.getValue()) == PreUpgradePhaseStrategy.JAR.getValue()) {
            this.upgrade(appInfo);
        }
    }

    private void upgrade(DeployAppInfo appInfo) {
        try {
            String dmFilePath = appInfo.getDeployInfo().getFileName();
            File file = new File(dmFilePath);
            // For a bare file name with no directory part, getParentFile returns null. The method
            // then reports an error and returns without setting the result flag.
            File rootPath = file.getParentFile();
            if (rootPath == null) {
                String msg = String.format(
                        ResManager.loadKDString("部署文件%s没有根目录，无法执行Jar包更新。", "DeployDataModel_6", "bos-mservice-form", new Object[0]), dmFilePath);
                DeployLog.warn(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
                this.getContext().getResult().addError(msg);
                return;
            }

            // For example, a package at dir/app.zip leads to dir/hotswap.
            Path jarPath = Paths.get(rootPath.getPath(), "hotswap");
            DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar,
                    String.format("jar path : %s begin ... ", jarPath));
            File path = jarPath.toFile();
            if (path.isDirectory()) {
                // File.list returns null on an I/O error, in which case nothing is saved or
                // logged.
                String[] files = path.list();
                if (files != null) {
                    List<Map<String, Object>> list = new ArrayList<>(files.length);
                    ExtJarExcutor extJarExcutor = new ExtJarExcutor(this.context.getParam().getUpgradeStrategy());
                    for (String fileName : files) {
                        Map<String, Object> map = new HashMap<>(4);
                        InputStream inputStream = Files.newInputStream((new File(path + File.separator + fileName)).toPath());
                        // The stream is closed on every path. If reading fails, a failure while
                        // closing is attached to it as suppressed, and the read failure is
                        // rethrown to the outer catch.
                        Throwable readError = null;

                        byte[] jarByte;
                        try {
                            jarByte = this.getJarData(inputStream);
                        } catch (Throwable e) {
                            readError = e;
                            throw e;
                        } finally {
                            if (inputStream != null) {
                                if (readError != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Throwable closeError) {
                                        readError.addSuppressed(closeError);
                                    }
                                } else {
                                    inputStream.close();
                                }
                            }

                        }

                        map.put("name", fileName);
                        map.put("desc", String.format(ResManager.loadKDString("部署%s", "DeployDataModel_8", "bos-mservice-form", new Object[0]), fileName));
                        map.put("jar", jarByte);
                        // Every JAR gets the same "app" value "mdl" and the package's isv.
                        map.put("app", "mdl");
                        map.put("isv", appInfo.getDeployInfo().getIsv());
                        list.add(map);
                        DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, String.format("read jar path : %s ,size: %s", fileName, jarByte.length));
                    }

                    // Saving happens in one batch only after every file was read, so a read
                    // failure on any file saves none of them.
                    extJarExcutor.save(list);
                }
            } else {
                // A missing hotswap directory is not an error; it is only logged and noted as
                // info.
                String msg = String.format("no jar path : %s ", jarPath);
                DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
                this.getContext().getResult().addInfo(msg);
            }
        } catch (Throwable e) {
            appInfo.getDeployInfo().setResult('0');
            String msg = DeployLog.getExceptionStackTraceMessage(e);
            DeployLog.error(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg, e);
            this.getContext().getResult().addError(msg);
        }

    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes; the caller owns
     * closing the stream.
     */
    private byte[] getJarData(InputStream zipIn) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int readLength;
        while ((readLength = zipIn.read(buf, 0, 1024)) != -1) {
            bos.write(buf, 0, readLength);
        }

        bos.flush();
        bos.close();
        return bos.toByteArray();
    }
}
