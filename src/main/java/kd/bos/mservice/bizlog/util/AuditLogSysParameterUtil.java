/*
 * Reads two audit-log limits from a cached application parameter set: the maximum monitored field
 * text length and the maximum number of monitored fields. It falls back to 255 and 200 when the
 * set or the key is missing. Both getters share one loader that builds the same AppParam query,
 * scoped to the parameter root organisation and account book 0.
 */
package kd.bos.mservice.bizlog.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AuditLogSysParameterUtil {
    private static final int DEFAULT_MAX_FIELD_LENGTH = 255;
    private static final int DEFAULT_MAX_AMOUNT = 200;
    private static final String FIELD_MAX_LENGTH_KEY = "fieldmaxlength";
    private static final String MAX_AMOUNT_KEY = "maxamount";
    private static final String SYS_SERVICE_APP_ID = "18XSXYEL8//U";


    /**
     * 获取监控字段最大文本值,默认255
     *
     * @return 最大文本值监控值
     */
    public static int getMonitoringFieldMaxLength() {
        return (Integer) getAuditLogParam(FIELD_MAX_LENGTH_KEY, DEFAULT_MAX_FIELD_LENGTH);
    }

    /**
     * 获取监控字段最大数量,默认200
     *
     * @return 监控字段最大数量
     */
    public static int getAuditFieldMaxAmount() {
        return (Integer) getAuditLogParam(MAX_AMOUNT_KEY, DEFAULT_MAX_AMOUNT);
    }

    /**
     * 获取操作日志参数
     */
    private static Object getAuditLogParam(String paramKey, Object defaultValue) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(SYS_SERVICE_APP_ID);
        appParam.setActBookId(0L);
        appParam.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        Map<String, Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A key stored with a null value also gets the default. The value is returned uncast, and
        // the public getters cast it to Integer.
        return parameterMap != null && parameterMap.get(paramKey) != null ? parameterMap.get(paramKey) : defaultValue;
    }
}
