/*
 * Tells batchInvokeAction whether the actions of a request may not run on a page's form. A form
 * is forbidden to run for a tenant when the tenant property form.forbiddenrun (a comma-separated
 * list of form ids, given as the guest white list is) names it; the whole request is refused then,
 * whatever its actions. The message is the client-action list that batchInvokeAction returns as it
 * is; writeLog logs each action that runs.
 */
package kd.bos.mservice.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

class ForbiddenRunService
{
    private static final Log log = LogFactory.getLog(ForbiddenRunService.class);

    private final IFormView formView;

    ForbiddenRunService(IFormView formView, List<Map<String, Object>> params)
    {
        this.formView = formView;
    }

    boolean isForbiddenRun()
    {
        String forms = SystemPropertyUtils.getProptyByTenant("form.forbiddenrun", RequestContext.get().getTenantId());
        if (StringUtils.isBlank(forms))
        {
            return false;
        }
        String formId = formView.getFormShowParameter().getFormId();
        for (String form : forms.split(","))
        {
            if (form.trim().equals(formId))
            {
                return true;
            }
        }
        return false;
    }

    String showForbiddenRunMessage()
    {
        Map<String, Object> jo = new HashMap<>();
        jo.put("msg", String.format(ResManager.loadKDString("表单“%1$s”已被禁止运行，请联系系统管理员。", "ForbiddenRunService_0", "bos-mservice-form", new Object[0]),
                formView.getFormShowParameter().getFormName()));
        jo.put("messageType", MessageTypes.Default);
        Map<String, Object> action = new HashMap<>();
        action.put("a", "showMessage");
        action.put("p", Collections.singletonList(jo));
        return SerializationUtils.toJsonString(Collections.singletonList(action));
    }

    void writeLog(String pageId, Map<String, Object> param)
    {
        log.info(String.format("run action, pageId: %s, formId: %s, key: %s, methodName: %s", pageId,
                formView.getFormShowParameter().getFormId(), param.get("key"), param.get("methodName")));
    }
}
