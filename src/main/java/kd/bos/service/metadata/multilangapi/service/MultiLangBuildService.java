/*
 * For each form number, a task on a shared 10-thread pool reads the form metadata and, for a
 * FormMetadata with an entity number, the entity metadata. It converts them into design objects,
 * asks MetadataDao for deploy files and keeps only the locale files whose locale id is in the
 * target list. Results and per-number errors collect in synchronized lists and are returned as a
 * MultiLangBuildResult. For third-party ISV forms, locale ids with a "_J" suffix are accepted as
 * well.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.metadata.multilangapi.model.MultiLangFileInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.MultiLangBuildResult;
import kd.bos.threads.ThreadPools;

/**
 * 构建多语文件服务
 */
public class MultiLangBuildService {

    private static final Log log = LogFactory.getLog(MultiLangBuildService.class);

    /**
     * Static, so every instance shares these 10 threads.
     */
    private static final ExecutorService es =
        ThreadPools.newExecutorService("MultiLangDifferentialBuildPool", 10);

    private final List<String> numberList;

    private final List<String> targetLang;

    public MultiLangBuildService(List<String> numberList, List<String> targetLang) {
        this.numberList = numberList;
        this.targetLang = targetLang;
    }

    /**
     * 构建多语术语文件信息
     *
     * @return MultiLangBuildResult
     */
    public MultiLangBuildResult buildTermFile() {
        // 由多个线程并发写入
        List<MultiLangFileInfo> multiLangFileInfoList = Collections.synchronizedList(new ArrayList<>(10));
        List<ErrorInfo> error = Collections.synchronizedList(new ArrayList<>(10));
        List<Future<?>> futureList = new ArrayList<>(numberList.size());
        for (String number : numberList) {
            futureList.add(es.submit(() -> {
                try {
                    // The metadata read here is used only for its ISV to choose the languages;
                    // getDeployFile resolves the id and reads the metadata again.
                    String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
                    // 读取表单元数据
                    AbstractMetadata abstractMetadata = MetadataDao.readMeta(id, MetaCategory.Form);
                    List<String> buildFileLang = getBuildFileLang(targetLang, abstractMetadata);
                    // 获取发布文件信息
                    List<DeployFile> deployFileList =
                        getDeployFile(MetadataDao.getIdByNumber(number, MetaCategory.Form));

                    MultiLangFileInfo fileInfo = new MultiLangFileInfo();
                    fileInfo.setNumber(number);

                    for (DeployFile deployFile : deployFileList) {
                        // Names are split on dots. Names with exactly two parts are skipped, and
                        // otherwise the second part is the locale id; for example "n.en_US.x"
                        // gives "en_US".
                        String[] split = deployFile.getFileName().split("\\.");
                        if (split.length == 2) {
                            continue;
                        }
                        String localeId = split[1];
                        // If two files carry the same locale id, the later one replaces the
                        // earlier content.
                        if (buildFileLang.contains(localeId)) {
                            fileInfo.getFileContent().put(localeId, deployFile.getFileContent());
                        }
                    }

                    // A form whose files match no target language is still added, with empty
                    // content.
                    multiLangFileInfoList.add(fileInfo);
                } catch (Throwable e) {
                    log.error("build form {} error", number, e);
                    ErrorInfo errorInfo = new ErrorInfo(number, e.getMessage());
                    error.add(errorInfo);
                }
            }));
        }
        for (Future<?> future : futureList) {
            try {
                // Each future is awaited for up to 120 minutes; timeouts and interrupts are only
                // logged, so the result may lack forms still running.
                future.get(120, TimeUnit.MINUTES);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                log.error("buildMultiLangInfo error", e);
            }
        }

        return new MultiLangBuildResult(multiLangFileInfoList, error);
    }

    /**
     * 获取表单差量包信息
     *
     * @param id 表单id
     * @return deployFileList
     */
    private List<DeployFile> getDeployFile(String id) {
        // 读取表单元数据
        AbstractMetadata abstractMetadata = MetadataDao.readMeta(id, MetaCategory.Form);
        // 表单实体元数据
        EntityMetadata entityMetaData = null;
        // 如果是普通表单则读取实体信息
        if (abstractMetadata instanceof FormMetadata
            && StringUtils.isNotBlank(MetadataDao.getEntityNumberById(id))) {
            // The entity is read only for a FormMetadata whose id has a non-blank entity number;
            // otherwise null is passed and getFormDeployFile skips it.
            entityMetaData = (EntityMetadata)MetadataDao.readMeta(id, MetaCategory.Entity);
        }
        // 生成表单差量文件
        return getFormDeployFile(id, abstractMetadata, entityMetaData);
    }

    /**
     * Non-third-party forms get the target list itself. Third-party forms get suffixed ids first,
     * e.g. [en_US] becomes [en_US_J, en_US].
     */
    private List<String> getBuildFileLang(List<String> targetLang, AbstractMetadata metadata) {
        if (!isThirdIsv(metadata.getIsv())) {
            return targetLang;
        }
        List<String> resList = new ArrayList<>();
        targetLang.forEach(t -> resList.add(t + "_J"));
        resList.addAll(targetLang);
        return resList;
    }

    /**
     * 获取发布文件信息
     *
     * @param id               id
     * @param abstractMetadatas 元数据信息
     * @return 发布文件信息
     */
    private static List<DeployFile> getFormDeployFile(String id, AbstractMetadata... abstractMetadatas) {
        List<Object> designFormMetaLs = new ArrayList<>();
        List<Object> designEntityMetaLs = new ArrayList<>();
        DesignFormMeta designFormMeta = null;
        DesignEntityMeta designEntityMeta = null;
        Map<String, Long> localeVersionMap = MetadataDao.getLocaleVersionMap(id);
        // The ISV of the first element, always the form, decides for every element, so the array
        // must be non-empty.
        boolean isThirdIsv = isThirdIsv(abstractMetadatas[0].getIsv());
        boolean onlyThirdIsv = !Boolean.getBoolean("bos.metares.isvfilewithrefjson.enable");
        // True when the system property bos.metares.isvfilewithrefjson.enable is not "true" and
        // the form is not a third-party ISV form; the locale design objects then lose their
        // refJsonRes.
        boolean withoutRefJson = onlyThirdIsv && !isThirdIsv;
        for (AbstractMetadata abstractMetadata : abstractMetadatas) {
            if (abstractMetadata == null) {
                continue;
            }

            MetadataWriter writer = new MetadataWriter(abstractMetadata.getModelType());
            List<AbstractDesignMeta> formDesigners =
                writer.convertToDesignMeta(new AbstractMetadata[] {abstractMetadata});

            for (AbstractDesignMeta abstractDesignMeta : formDesigners) {
                if (abstractDesignMeta instanceof DesignFormMetaL) {
                    DesignFormMetaL designFormMetaL = (DesignFormMetaL)abstractDesignMeta;
                    // A stored locale version replaces the writer's only when it exists and is
                    // non-zero.
                    if (designFormMetaL.getLocaleId() != null
                        && localeVersionMap.get(designFormMetaL.getLocaleId()) != null
                        && localeVersionMap.get(designFormMetaL.getLocaleId()) != 0) {
                        long version = localeVersionMap.get(designFormMetaL.getLocaleId());
                        designFormMetaL.setVersion(version);
                    }
                    if (withoutRefJson) {
                        designFormMetaL.setRefJsonRes(null);
                    }
                    designFormMetaLs.add(designFormMetaL);
                } else if (abstractDesignMeta instanceof DesignFormMeta) {
                    // If several DesignFormMeta objects appear, the last one is passed on.
                    designFormMeta = (DesignFormMeta)abstractDesignMeta;
                } else if (abstractDesignMeta instanceof DesignEntityMetaL) {
                    designEntityMetaLs.add(abstractDesignMeta);
                    if (withoutRefJson) {
                        ((DesignEntityMetaL)abstractDesignMeta).setRefJsonRes(null);
                    }
                } else if (abstractDesignMeta instanceof DesignEntityMeta) {
                    designEntityMeta = (DesignEntityMeta)abstractDesignMeta;
                }
            }
        }
        return MetadataDao.getFormDeployFile(designFormMeta, designEntityMeta, designFormMetaLs, designEntityMetaLs);
    }

    /**
     * Third-party means a non-blank ISV for which ISVService reports no standard rule.
     */
    private static boolean isThirdIsv(String isv) {
        return StringUtils.isNotBlank(isv) && !ISVService.hasStandardRule(isv);
    }

}
