/*
 * Exposes a POST endpoint under /multilang that writes updated multilingual terms for a set of
 * target languages. The caller must be a super user or an admin user, and both targetLang and
 * resList must be non-empty. MultiLangUpdateTerm then applies the updates, and its success and
 * error lists are copied into a MultiLangUpdateResult. Code 207 marks a run in which some entries
 * failed, and a thrown Throwable is logged and reported as a localized failure.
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
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.multilangapi.model.UpdateTermInfo;
import kd.bos.service.metadata.multilangapi.model.UpdateTermModel;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.MultiLangUpdateResult;
import kd.bos.service.metadata.multilangapi.service.MultiLangUpdateTerm;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "bos", desc = "差量多语言词条更新")
@ApiMapping("/multilang")
public class MultiLangDifferentialUpdate {
    private static final Log log = LogFactory.getLog(MultiLangDifferentialUpdate.class);

    @ApiPostMapping("/updateTerm")
    public CustomApiResult<@ApiResponseBody("更新多语言词条结果") MultiLangUpdateResult> updateTerm(@ApiParam("更新词条参数") UpdateTermModel params) {
        try {
            if (!checkUserPerm()) {
                return CustomApiResult.fail("-1", "permission error");
            }
            // The result object is created before validation, and on an early return it is simply
            // discarded.
            MultiLangUpdateResult result = new MultiLangUpdateResult();
            List<String> targetLang = params.getTargetLang();
            List<UpdateTermInfo> resList = params.getResList();
            if (targetLang == null || targetLang.isEmpty()) {
                return CustomApiResult.fail("", "targetLang can not empty");
            }
            if (resList == null || resList.isEmpty()) {
                return CustomApiResult.fail("", "resList can not empty");
            }

            // This is reached only after both lists read above passed their non-empty checks.
            MultiLangUpdateTerm updateTerm = new MultiLangUpdateTerm(params.getTargetLang(), params.getResList());
            updateTerm.updateMultiLangTerm();
            // The success and error lists are read only after updateMultiLangTerm() has run.
            List<ErrorInfo> error = updateTerm.getError();
            List<String> success = updateTerm.getSuccess();
            result.setSuccess(success);
            result.setFail(error);
            CustomApiResult<MultiLangUpdateResult> apiResult = CustomApiResult.success(result);
            // getFail() is checked after setFail(error); a non-empty fail list adds 207 while the
            // success list is still returned.
            if (!result.getFail().isEmpty()){
                apiResult.setErrorCode("207");
            }
            return apiResult;
        } catch (Throwable e) {
            log.error("update term error", e);
            String message = String.format(ResManager.loadKDString("更新多语言词条失败：%s",
                    "MultiLangDifferentialUpdate_0", "bos-mservice-form", new Object[0]), e.getMessage());
            return CustomApiResult.fail("", message);
        }
    }


    /**
     * Same rule as the other endpoints: the current request's user must be a super user or an
     * admin user.
     */
    private boolean checkUserPerm() {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }

}
