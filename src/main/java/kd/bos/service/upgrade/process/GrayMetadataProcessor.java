/*
 * Performs a gray deployment of metadata for one app group. After the inherited deploy step, it
 * fills in missing super metadata for apps and for design metas. It then records each deployed
 * design meta, plus one version entry, through MetaGrayService, and finally rebuilds. Every
 * MetaDeploy it creates is given only the context's app group, so all writes target that group.
 * The deploy list is walked once for super ids and once for gray records, and each walk filters on
 * the concrete subclasses of AbstractDesignMeta.
 */
package kd.bos.service.upgrade.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metagray.MetaGrayService;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

class GrayMetadataProcessor extends MetadataProcessor {

    public GrayMetadataProcessor(UpgradeContext context) {
        super(context);
    }

    @Override
    protected MetaDeploy createMetaDeploy() {
        // Only the app group is set on the parameter, so the deploy is scoped to that group.
        DeployParameter param = new DeployParameter();
        param.setAppGroup(getContext().getParam().getAppGroup());
        DeployLog.info(getContext().getParam().getTaskId(), getContext().getParam().getFullVer(),
                DeployCategory.Dym, "create GrayMetadataProcessor, appgroup：" + getContext().getParam().getAppGroup());
        return new MetaDeploy(param);
    }

    @Override
    protected void processUpgrade(DeployAppInfo appInfo) {
        // The later steps run strictly after this call: app-ref super metadata before design-meta
        // super metadata, and gray records are saved before rebuildMetas runs.
        executeDeployMeta(appInfo);

        DeployLog.info(appInfo.getPkgId(), getContext().getParam().getFullVer(),
                DeployCategory.Dym, "gray deploy dym super meta...");

        deploySuperAppMetas(getRebuildAppMetaIds());
        deploySuperMetas(getDeployMetaList());

        DeployLog.info(appInfo.getPkgId(), getContext().getParam().getFullVer(),
                DeployCategory.Dym,
                String.format("appgroup:%s gray deploy dym super meta finish!", getContext().getParam().getAppGroup()));

        saveGrayMetaInfo(appInfo, this.getDeployMetaList());

        rebuildMetas(appInfo);

        if (getNumChangedList().isEmpty()) {
        } else {
        }
    }

    /**
     * 补充部署AppRefs的SuperMeta元数据
     */
    private void deploySuperAppMetas(Set<String> rebuildAppMetaIds) {
        AppDesignMetaReader admr = new AppDesignMetaReader();
        admr.setAppGroup(getContext().getParam().getAppGroup());
        // getExistAppMetas reports which requested ids the app group already has; only the rest
        // are deployed.
        Set<String> ids = admr.getExistAppMetas(rebuildAppMetaIds);


        Set<String> superAppMetas = new HashSet<>(16);
        superAppMetas.addAll(rebuildAppMetaIds);
        // The input set is copied first, so the caller's set is not changed. For example, rebuild
        // ids {A, B, C} with existing {B} leave {A, C} to deploy.
        superAppMetas.removeAll(ids);

        DeployParameter param = new DeployParameter();
        param.setAppGroup(getContext().getParam().getAppGroup());

        MetaDeploy metaDeploy = new MetaDeploy(param);
        // Both tables receive the same id array, so the two are filled from one list.
        metaDeploy.deploySuperMetas("T_META_BIZAPP", superAppMetas.toArray());
        metaDeploy.deploySuperMetas("T_META_BIZAPP_L", superAppMetas.toArray());
    }

    /**
     * 补充部署单据的SuperMeta元数据
     */
    private void deploySuperMetas(List<DeployMetadata> deployMetaList) {
        // Ids are grouped by concrete design meta class because each class maps to its own table,
        // resolved below.
        Map<Class<?>, Set<String>> classIds = new HashMap<>();
        for (DeployMetadata deployNew : deployMetaList) {
            for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
                if (designMeta instanceof DesignMeta) {
                    Set<String> ids = classIds.get(designMeta.getClass());
                    if (ids == null) {
                        ids = new HashSet<>();
                        // An entry is created even when inheritPath is blank, so such a class
                        // still gets a deploySuperMetas call with an empty array.
                        classIds.put(designMeta.getClass(), ids);
                    }
                    String inheritPath = ((DesignMeta) designMeta).getInheritPath();
                    if (StringUtils.isNotBlank(inheritPath)) {
                        // inheritPath is a comma-separated id list. For example, "a, b" splits to
                        // "a" and " b", which trim to the ids a and b; the set drops repeats.
                        String[] superMetas = inheritPath.split(",");
                        for (String meta : superMetas) {
                            ids.add(meta.trim());
                        }
                    }
                }
            }
        }

        DeployParameter param = new DeployParameter();
        param.setAppGroup(getContext().getParam().getAppGroup());
        MetaDeploy metaDeploy = new MetaDeploy(param);
        for (Map.Entry<Class<?>, Set<String>> entry : classIds.entrySet()) {
            // The table name is the alias of the ORM data entity type registered for the class.
            String tableName = OrmUtils.getDataEntityType(entry.getKey()).getAlias();
            metaDeploy.deploySuperMetas(tableName, entry.getValue().toArray());
        }
    }

    /**
     * 保存灰度应用元数据
     */
    private void saveGrayMetaInfo(DeployAppInfo appInfo, List<DeployMetadata> deployMetaList) {
        MetaGrayService mgs = new MetaGrayService();
        List<MetaGrayInfo> grayInfoList = new ArrayList<>();

        // These sets detect duplicates across every package in the list, not just within one
        // package.
        Set<String> ids = new HashSet<>(deployMetaList.size());
        Set<String> numbers = new HashSet<>(deployMetaList.size());

        //收集DesignMetaL（排除DesignEntityMetaL）的id和name
        Map<String, String> metaNames = new HashMap<>();
        // Names are keyed by id so the second pass can attach the matching DesignMetaL name. A
        // later entry with the same id overwrites an earlier one.
        for (DeployMetadata deployNew : deployMetaList) {
            for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
                if (designMeta instanceof DesignMetaL && !(designMeta instanceof DesignEntityMetaL)) {
                    metaNames.put(designMeta.getId(), ((DesignMetaL) designMeta).getName());
                }
            }
        }

        for (DeployMetadata deployNew : deployMetaList) {
            for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
                // 仅处理DesignMeta，排除DesignEntityMeta
                if (designMeta instanceof DesignMeta && !(designMeta instanceof DesignEntityMeta)) {
                    if (ids.contains(designMeta.getId())) {
                        getContext().getResult().addWarn(String.format(" Duplicate metadata Id:%s", designMeta.getId()));
                        continue;
                    }
                    // The id is recorded before the number check, so a meta skipped for a
                    // duplicate number still blocks later metas with its id.
                    ids.add(designMeta.getId());
                    if (numbers.contains(designMeta.getNumber())) {
                        getContext().getResult().addWarn(String.format(" Duplicate metadata number:%s", designMeta.getNumber()));
                        continue;
                    }
                    numbers.add(designMeta.getNumber());

                    MetaGrayInfo grayInfo = new MetaGrayInfo();
                    grayInfo.setId(designMeta.getId());
                    String number = designMeta.getNumber();
                    //转换规则元数据的number使用id
                    final String modelType = ((DesignMeta) designMeta).getModelType();
                    // Only the stored number changes here. The duplicate check above already used
                    // the original number.
                    if (modelType.equals("ConvertRuleModel")) {
                        number = designMeta.getId();
                    }
                    grayInfo.setNumber(number);
                    String metaName = metaNames.get(designMeta.getId());
                    // A missing or blank name is stored as a single space rather than left empty.
                    if (StringUtils.isBlank(metaName)) {
                        metaName = " ";
                    }
                    grayInfo.setName(metaName);
                    grayInfo.setModelType(((DesignMeta) designMeta).getModelType());
                    grayInfo.setAppId(appInfo.getName());
                    grayInfo.setAppGroup(getContext().getParam().getAppGroup());
                    grayInfoList.add(grayInfo);
                }
            }
        }
        // All records go out in one call, even when the list is empty.
        mgs.saveMetaGrayInfo(grayInfoList);

        GrayInfo grayInfo = new GrayInfo();
        grayInfo.setAppGroup(getContext().getParam().getAppGroup());
        grayInfo.setVer(appInfo.getDeployInfo().getFullVer());
        grayInfo.setCreateTime(appInfo.getDeployInfo().getExecTime());
        // One GrayInfo is written per run, with version and creation time taken from the app's
        // deploy info and release status "0".
        grayInfo.setReleaseStatus("0");
        mgs.saveGrayInfo(grayInfo);
    }
}
