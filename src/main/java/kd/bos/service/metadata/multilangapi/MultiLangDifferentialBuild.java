/*
 * Exposes a POST endpoint under /multilang that builds multilingual term files for a list of
 * numbers and target languages. The handler first requires the current user to be a super user or
 * an admin user. It then rejects empty inputs and hands both lists to MultiLangBuildService,
 * wrapping the service's result. Any failure listed in the result keeps the success payload but
 * sets error code 207, and any thrown Throwable is logged and turned into a localized failure
 * message.
 */
package kd.bos.service.metadata.multilangapi;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.multilangapi.model.BuildTermModel;
import kd.bos.service.metadata.multilangapi.result.MultiLangBuildResult;
import kd.bos.service.metadata.multilangapi.service.MultiLangBuildService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "bos",desc = "多语言文件打包接口")
@ApiMapping("/multilang")
public class MultiLangDifferentialBuild {
    private static final Log log = LogFactory.getLog(MultiLangDifferentialBuild.class);

    @ApiPostMapping("/buildTermFile")
    public CustomApiResult<MultiLangBuildResult> buildTermFile(@ApiParam("构建多语言文件参数") BuildTermModel params){
        try {
            // Permission is checked before input validation, so an unauthorised caller gets code
            // -1 whatever the payload holds.
            if (!checkUserPerm()){
                return CustomApiResult.fail("-1", "permission error");
            }
            List<String> numberList = params.getNumber();
            if (numberList == null || numberList.isEmpty()) {
                return CustomApiResult.fail("", "number can not empty");
            }
            List<String> targetLang = params.getTargetLang();
            if (targetLang == null || targetLang.isEmpty()) {
                return CustomApiResult.fail("", "targetLang can not empty");
            }
            MultiLangBuildService multiLangBuildService = new MultiLangBuildService(numberList, targetLang);
            MultiLangBuildResult result = multiLangBuildService.buildTermFile();
            CustomApiResult<MultiLangBuildResult> apiResult = CustomApiResult.success(result);
            // On partial failure the result is still returned as success, and code 207 tells the
            // caller that getFail() lists items that did not build.
            if (!result.getFail().isEmpty()){
                apiResult.setErrorCode("207");
            }
            return apiResult;
        } catch (Throwable e) {
            log.error("build multiLang file error", e);
            String message = String.format(ResManager.loadKDString("构建多语言文件失败：%s",
                    "MultiLangDifferentialBuild_0", "bos-mservice-form", new Object[0]), e.getMessage());
            return CustomApiResult.fail("", message);
        }
    }

    private boolean checkUserPerm(){
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }
}
