/*
 * Turns one deployed file into a PrepData record in the store. The constructor keeps the inputs
 * and, for .ksc files, replaces the given text content with the decrypted bytes. The execute
 * method builds the record: a new global id, the upgrade and task ids, the current time, a file
 * type chosen by suffix, and the METADATA data type. It adds a JSON payload of file name and
 * content, extended for .schdata files, and saves it through PrepDataDao.
 */
package kd.bos.service.upgrade.process;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.metadata.upgrade.predata.PrepData;
import kd.bos.metadata.upgrade.predata.PrepDataDao;
import kd.bos.metadata.upgrade.predata.PrepDataType;
import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;

public class PrepDataHandler {

    private final DeployAppInfo appInfo;
    private final String fileName;
    private final byte[] contentBytes;
    /**
     * Not final because init overwrites it for .ksc files; for all other files the constructor's
     * content argument is used as given.
     */
    private String content;
    private final long upgradeId;
    private final long taskId;

    public PrepDataHandler(DeployAppInfo appInfo, String fileName, byte[] contentBytes, String content, long upgradeId, long taskId) {
        this.appInfo = appInfo;
        this.fileName = fileName;
        this.contentBytes = contentBytes;
        this.content = content;
        this.upgradeId = upgradeId;
        this.taskId = taskId;

        // Runs inside the constructor, so execute always sees the decrypted content.
        init();
    }

    private void init() {
        // 目前只处理ksc文件
        if (fileName.endsWith(".ksc")) {
            // 解密ksc文件内容
            byte[] decrypt = MetaCryptoUtil.decrypt(contentBytes);
            // The decrypted bytes are decoded as UTF-8. contentBytes is read only on this path.
            content = new String(decrypt, StandardCharsets.UTF_8);
        }
    }

    public void execute() {
        PrepData prepData = new PrepData();
        prepData.setPkId(DB.genGlobalLongId());
        prepData.setUpgradeId(upgradeId);
        prepData.setTaskId(taskId);
        prepData.setCreateTime(new Date());
        PrepFileType prepFileType = getPrepFileType();
        // getPrepFileType falls back to OTHER and never returns null, so a type is always set.
        if (prepFileType != null) {
            prepData.setPrepFileType(prepFileType);
        }
        prepData.setPrepDataType(PrepDataType.METADATA);
        Map<String, String> prepMap = getPrepData();
        // Example: for "flow.schdata" the payload gains path = the app name and deployMode =
        // "upgrade" next to filename and content.
        if (prepData.getPrepFileType() == PrepFileType.SCHDATA) {
            prepMap.put("path", appInfo.getName());
            prepMap.put("deployMode", "upgrade");
        }
        prepData.setData(SerializationUtils.toJsonString(prepMap));
        PrepDataDao.save(prepData);
    }

    private Map<String, String> getPrepData() {
        Map<String, String> prepMap = new HashMap<>(3);
        prepMap.put("filename", fileName);
        prepMap.put("content", content);
        return prepMap;
    }

    /**
     * The suffix tests are case-sensitive and the first match wins. "a.prtx" maps to PRT,
     * "a.dynplugbindx" to DYN, and "a.KSC" or "a.txt" to OTHER.
     */
    private PrepFileType getPrepFileType() {
        if (this.fileName.endsWith(".ksc")) {
            return PrepFileType.KSC;
        }
        if (this.fileName.endsWith(".perm")) {
            return PrepFileType.PERM;
        }
        if (this.fileName.endsWith(".schdata")) {
            return PrepFileType.SCHDATA;
        }
        if (this.fileName.endsWith(".prt") || this.fileName.endsWith(".prtx")) {
            return PrepFileType.PRT;
        }
        if (this.fileName.endsWith(".dynplug") || this.fileName.endsWith(".dynplugx")
                || this.fileName.endsWith(".dynplugbind") || this.fileName.endsWith(".dynplugbindx")) {
            return PrepFileType.DYN;
        }
        if (this.fileName.endsWith(".ksin")) {
            return PrepFileType.KSIN;
        }
        return PrepFileType.OTHER;
    }

}
