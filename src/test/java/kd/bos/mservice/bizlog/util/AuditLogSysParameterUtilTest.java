/*
 * Tests that the audit-log limits on field length and field count come from the stored parameters
 * of the system service app, with 255 and 200 when nothing is stored. saveParameters writes those
 * parameters the way the app's parameter form does, and BizModifyDirtyManagerTest uses it to
 * change and reset the limits.
 */
package kd.bos.mservice.bizlog.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AuditLogSysParameterUtilTest {
  /** Stores the audit-log parameters as the parameter form of the system service app does. */
  public static void saveParameters(Map<String, Object> values) {
    // The parameter is keyed by app id, view type "15", account book 0 and the root org from the
    // parameter service. A reset has to save under the same key to overwrite the values.
    AppParam param = new AppParam();
    param.setAppId("18XSXYEL8//U");
    param.setViewType("15");
    param.setActBookId(0L);
    param.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
    SystemParamServiceHelper.saveAppParameter(param, values);
  }

  @Test
  void theLimitsAreTheStoredParametersOrElse255And200() {
    // These defaults hold only while nothing is stored. Each caller that stores values saves an
    // empty map in finally.
    assertEquals(255, AuditLogSysParameterUtil.getMonitoringFieldMaxLength());
    assertEquals(200, AuditLogSysParameterUtil.getAuditFieldMaxAmount());
    Map<String, Object> values = new HashMap<>();
    values.put("fieldmaxlength", 100);
    values.put("maxamount", 3);
    try {
      saveParameters(values);
      assertEquals(100, AuditLogSysParameterUtil.getMonitoringFieldMaxLength());
      assertEquals(3, AuditLogSysParameterUtil.getAuditFieldMaxAmount());
    } finally {
      // Saving an empty map returns the limits to 255 and 200 for the tests that follow.
      saveParameters(new HashMap<>());
    }
  }
}
