/*
 * Exposes a POST endpoint under /multilang that extracts multilingual term information for the
 * given numbers in one language. After the super/admin permission check and a non-empty number
 * check, it runs MultiLangAnalysis once and reads three of its outputs: the term info list, the
 * error list and a string-keyed map of SqlStruct. These are bundled into a MultiLangLoadResult. A
 * non-empty error list adds code 207, and any Throwable becomes a localized failure message.
 */
package kd.bos.service.metadata.multilangapi;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.multilang.MultiLangInfo;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.metadata.multilangapi.model.ExtractTermModel;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.MultiLangLoadResult;
import kd.bos.service.metadata.multilangapi.result.SqlStruct;
import kd.bos.service.metadata.multilangapi.service.MultiLangAnalysis;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@ApiController(value = "bos", desc = "差量多语言词条抽取")
@ApiMapping("/multilang")
public class MultiLangDifferentialLoad {
    private static final Log log = LogFactory.getLog(MultiLangDifferentialLoad.class);

    @ApiPostMapping(value = "/extractTerm", desc = "获取多语言词条信息")
    public CustomApiResult<@ApiResponseBody("多语言词条") MultiLangLoadResult> extractTerm(@ApiParam("抽取词条参数") ExtractTermModel params) {
        try {
            if (!checkUserPerm()) {
                return CustomApiResult.fail("-1", "permission error");
            }
            List<String> number = params.getNumber();
            if (number == null || number.isEmpty()) {
                return CustomApiResult.fail("", "number cannot empty");
            }
            // A null or blank lang falls back to zh_CN; for example, an input of "  " is treated
            // as zh_CN.
            String lang = StringUtils.isBlank(params.getLang()) ? "zh_CN" : params.getLang();
            // The same language value is passed for both language arguments of MultiLangAnalysis.
            MultiLangAnalysis analysis = new MultiLangAnalysis(number, lang, lang);
            analysis.analysisMultiLang();
            // The outputs are read only after analysisMultiLang() has been called on the same
            // instance.
            List<MultiLangInfo> result = analysis.getMetaMultiLangInfo();
            List<ErrorInfo> error = analysis.getError();
            Map<String, SqlStruct> sqlStructMap = analysis.getSqlStructMap();
            MultiLangLoadResult langLoadResult = new MultiLangLoadResult(result, error, sqlStructMap);
            CustomApiResult<MultiLangLoadResult> apiResult = CustomApiResult.success(langLoadResult);
            // Errors do not fail the call: the data and the error list are both returned, with 207
            // marking the partial result.
            if (!error.isEmpty()) {
                apiResult.setErrorCode("207");
            }
            return apiResult;
        } catch (Throwable e) {
            log.error("getMultiLangInfo error", e);
            String message = String.format(ResManager.loadKDString("获取多语言词条失败：%s",
                    "MultiLangDifferentialLoad_0", "bos-mservice-form", new Object[0]), e.getMessage());
            return CustomApiResult.fail("", message);
        }
    }

    private boolean checkUserPerm() {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }


}
