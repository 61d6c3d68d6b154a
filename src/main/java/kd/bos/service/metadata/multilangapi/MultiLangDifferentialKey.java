/*
 * Exposes a POST endpoint under multilang that passes a list of MultiLangResId entries to
 * MultiLangKeyService to produce differential keys. Empty input is rejected first, and then the
 * caller must be a super user or an admin user. A non-empty fail list yields code 207 alongside
 * the data.
 */
package kd.bos.service.metadata.multilangapi;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.multilangapi.model.MultiLangResId;
import kd.bos.service.metadata.multilangapi.result.MultiLangKeyResult;
import kd.bos.service.metadata.multilangapi.service.MultiLangKeyService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "bos", desc = "根据resId获取所属元素标识")
@ApiMapping("multilang")
public class MultiLangDifferentialKey {
    private static final Log log = LogFactory.getLog(MultiLangDifferentialKey.class);

    @ApiPostMapping("/getDifferentialKey")
    public CustomApiResult<MultiLangKeyResult> getDifferentialKey(@ApiParam("获取resId参数") List<MultiLangResId> params) {
        // This check runs outside the try and before the permission check, so a null or empty list
        // is answered without looking up the current user.
        if (params == null || params.isEmpty()) {
            return CustomApiResult.fail("", "params can not empty");
        }

        try {
            if (!checkUserPerm()){
                return CustomApiResult.fail("-1", "permission error");
            }
            MultiLangKeyService service = new MultiLangKeyService(params);
            MultiLangKeyResult langKeyResult = service.buildDifferentialKey();
            CustomApiResult<MultiLangKeyResult> apiResult = CustomApiResult.success(langKeyResult);
            if (!langKeyResult.getFail().isEmpty()){
                apiResult.setErrorCode("207");
            }
            return apiResult;
        } catch (Throwable e) {
            log.error("getDifferentialKey error", e);
            // Unlike the sibling endpoints, this returns the raw exception message with no
            // localized prefix.
            return CustomApiResult.fail("", e.getMessage());
        }

    }

    /**
     * The || short-circuits, so isAdminUser is queried only when the user is not a super user.
     */
    private boolean checkUserPerm(){
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }



}
