/*
 * The form micro-service: what the web gateway and other apps call on open forms (by the service
 * name FormService, through ServiceFactory and the dispatcher). FormServiceImpl serves it.
 */
package kd.bos.mservice.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBackWraper;

/**
 * ServiceFactory maps both the names FormService and FormConfigService to FormServiceImpl and
 * caches one instance per class. A caller by either name, or by this interface's simple name,
 * therefore gets the same shared object.
 */
public interface FormService {
    String getAppId(String formId);

    String getConfig(Map<String, Object> params);

    String getConfigByParameter(String cacheId);

    String getConfigByPageId(String pageId);

    String getMetadata(String id);

    List<Object> closeCallBack(CloseCallBackWraper closeCallBackWraper);

    void sessionEnd(String sessionId);

    /**
     * The reply is a JSON list of client actions. If the tenant property form.forbiddenrun lists
     * the page's form id, no action runs and the reply is the single showMessage action. That list
     * is split on commas, each entry is trimmed, and the match is exact; a blank property forbids
     * nothing.
     */
    String batchInvokeAction(String pageId, String dataParams);

    String batchInvokeAction(String pageId, String dataParams, Map<String, Object> actionParams);

    String invokeAction(String pageId, String key, String methodName, Object[] args, List<Map<String, Object>> postData);

    List<Object> logOff(String pageId, String sessionid);

    String yzjChatCallbackAction(Map<String, String> map);

    Object getQingDataOfObject(String pageId, String key, int startRow, int limit);

    String getQingData(String pageId, String key, int startRow, int limit);

    String getQingCtrlPlugin(String pageId, String ctrKey);

    Object newQingAnalysisTemplate(String pageId, String ctrlKey);

    Object getQingColumnsOfObject(String pageId, String key);

    String getQingColumns(String pageId, String key);

    String isFilterChanged(String pageId);

    void pushAICommand(String aitoken, String userId, String command);

    void releaseRootPage(String rootPageId, boolean byPage);

    void releaseRootChildrenPage(String pageId);

    String getThemeCSS(String themeNum);

    List<Object> postChildFormStates(String pageId, List<Map<String, Object>> postDatas);

    List<Object> invokeOperation(String pageId, String operation);

    String invokeResultOperation(String pageId, String operation);

    Map<String, Object> invokeOperationFromService(String pageId, String operation);

    Map<String, Object> invokeOperationFromService(String pageId, String operation, Map<String, String> variables);

    String createPage(String qingShowParameterString);

    String getQingQueryFilterParameter(String pageId, String controlKey);

    Object getListViewFilterParameter(String pageId);

    Object getQingQueryContext(String pageId);

    String getCustomCtlVersion(String schemaId);

    List<Map<String, Object>> getAttachmentUrlsByPkId(String pkId);

    boolean checkGuestAccess(String formId);

    boolean checkPageId(String pageId);

    String getListSelectedRows(String pageId);
}
