/*
 * Serves form pages to the client. It builds the configuration JSON a client needs to open a page,
 * runs batches of client actions against the page's view, controller or controls, and turns every
 * failure into a list of client actions. Pages are found by pageId in the current SessionManager.
 * Most methods take the view, get an IFormController from it, call a method by reflection through
 * invokeMethod (which wraps each call in an audit scope), and call destory on that controller in a
 * finally block. Responses are lists of maps with an action name under "a" and a parameter list
 * under "p", serialized to JSON. Before a call is dispatched, the thread's OperationContext is
 * set. Root pages released by page are cleared later by a shared static Timer.
 */
package kd.bos.mservice.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bill.BillOperationStatus;
import kd.bos.cache.CacheData;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormConfigService;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.form.error.ErrorPageFactory;
import kd.bos.form.exception.CatchCustomErrorHandler;
import kd.bos.inte.api.IInteService;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.form.extpoint.ILightExtMockTestExtPoint;
import kd.bos.mservice.form.extpoint.event.TakeExceptionArgs;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.sysparam.SystemParamServiceImpl;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.mvc.cache.TempShowParamCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.perflog.PerfLogger;
import kd.bos.product.GalaxyExtPointProvider;
import kd.bos.report.ReportShowParameter;
import kd.bos.response.ResponseHeader;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.userbehavior.UserBehaviorLogServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.TimeSpan;
import kd.bos.utils.LogPrintUtil;

import com.google.common.base.Throwables;
import org.apache.commons.beanutils.MethodUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Instances have no fields of their own. The only shared state is static: the release timer, the
 * audit key set and the guest whitelist. Each request therefore depends only on SessionManager,
 * RequestContext and the caches it reaches.
 */
public class FormServiceImpl implements FormService, FormConfigService
{
    /**
     * Category name used for every EntityTracer span created in this class.
     */
    private static final String    TYPE_FORM_SERVICE = "FormService";
    /**
     * Error form opened by showError for web clients; the next constant is used for mobile clients
     * and mobile views.
     */
    private static final String           KEY_BOS_ERROR = "bos_error";
    private static final String   KEY_BOS_ERROR_MOBILE = "bos_error_mobile";
    /**
     * Key for the page id in incoming params, in generated configs and in the arguments of
     * closeWindow and invalidPage actions.
     */
    private static final String                 PAGE_ID = "pageId";
    private static final String         BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String                  CAPTION = "caption";
    private static final String                   CANCEL = "cancel";
    private static final String           CANCEL_MESSAGE = "cancelMessage";
    private static final String               GET_CONFIG = "getConfig";
    private static final String                  RELEASE = "release";
    /**
     * Serves both as the confirm id sent to the client by showTimeOutMessage and as the
     * afterConfirm argument that handleLoginOut and handleTimeout answer with an f5Refresh action.
     */
    private static final String        REFLESH_ROOTPAGE = "refleshrootpage";
    private static final String           GET_QING_DATA = "getQingData";
    private static final String            METHOD_NAME = "methodName";
    /**
     * Together with the next constant, forms the message returned when a control key does not
     * resolve to an IQingAnalysis control.
     */
    private static final String       CONTROL_WITH_KEY = "Control with key ";
    private static final String IS_NOT_INSTANCEOF_IQING_ANALYSIS = " is not instanceof IQingAnalysis";
    private static final String        IS_FILTER_CHANGED = "isFilterChanged";
    /**
     * Span tag for the normal JSON result; the next tag is used when the controller answers the
     * whole batch itself.
     */
    private static final String            SPAN_TAG_RETURN = "return";
    private static final String       SPAN_TAG_CTSY_RETURN = "ctsyreturn";
    
    private static Log log = LogFactory.getLog(FormServiceImpl.class);
    /**
     * One Timer thread shared by all instances. Every delayed ReleaseTask runs on it in turn, so a
     * slow task delays the tasks queued after it.
     */
    private static final Timer releaseRootPageTimer = new Timer();
    /**
     * Audit keys already seen once. The first occurrence of a key is only recorded. A performance
     * warning action is added to the response only when the same key comes back. Synchronized
     * because concurrent requests add to it.
     */
    private static Set<String> auditFirst = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Appended to the pageId in the RuntimeException thrown when an operation targets a page that
     * is not in the session.
     */
    public static final String FORM_VIEW_NOT_FIND = ":FormView not find.";
    private static final String KEY_ERRORINFO = "bos_errorinfo";
    private static final String KEY_ERRORINFO_MOBILE = "bos_errorinfo_mobile";
    /**
     * Form ids that an anonymous user (user id "-1") may open without the entity-level anonymous
     * check. isGuestWhiteList checks this list before the tenant-configured list.
     */
    private static String[] guestFormWhiteList = 
    {
            "srm_portal",
            "bos_portal_setlayout",
            "bos_assistantdata_detail",
            "bd_admindivision",
            "bos_admindivisionf7",
            "bd_country",
            "bd_taxrate",
            "bd_invoicetype",
            "bos_templatetreelistf7",
            "bd_settlementtype",
            "bd_paycondition",
            "bd_taxcategory",
            "bd_bebank",
            "bd_resinlistf7",
            "bos_list",
            "bos_org",
            "bos_orgtreelistf7",
            "bd_currency",
            "bos_listf7",
            "bos_treelistf7",
            "bos_moblistf7",
            "bos_mobtreelistf7",
            "bos_customlistf7",
            "bos_moblisttabf7",
            "bos_dateselect",
            "bos_moblist",
            "bos_moblistmodalf7",
            "rebm_announcement",
            "resp_registered",
            "resp_org_alias",
            "bd_suppliergroup",
            "bd_datagrouptreelistf7",
            "resp_message",
            "resm_suppliernaturef7"
    };
    /**
     * URL parameter naming a form by number. getConfig copies it into "number", resolves it to a
     * metadata id under "id", and later adds a status to the config.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String STATUS = "Status";
    private static final String STATUS_L = "status";
    private static final String STATUS_EDIT = "edit";
    /**
     * ThreadTruck key that counts the actions left in the current batch. It is set only for
     * batches of more than one action, decremented by the private invokeAction after each action,
     * and removed when the batch ends.
     */
    private static final String TH_INVOKE_COUNT = "thInvokeCount";
    /**
     * Together with the next prefix, builds the audit name in invokeMethod, e.g.
     * "function,function_" followed by the service name.
     */
    private static final String FUNCTION_AUDIT_NAME = "function";
    private static final String SERVICE_AUDIT_PREFIX_NAME = "function_";
    
    /**
     * Runs once when the class loads, before any request is handled.
     */
    static
    {
        // Registers ReportShowParameter with FormShowParameter under the type name "report".
        FormShowParameter.putPTypes("report", ReportShowParameter.class);
    }

    /**
     * Looks the app id up in the form metadata cache. The lookup is logged and tagged on a span
     * that try-with-resources closes even when the lookup throws.
     */
    @Override
    public String getAppId(String formId)
    {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getAppId")) {
            
            // May return null for an unknown form; callers pass that value on without checking it.
            String appId = FormMetadataCache.getFormAppId(formId);
            
            logInfo(String.format("formid:%s - FormMetadataCache.getFormAppId=%s", formId, appId), 
                    "getAppId()");
            
            span.addTag("formId", formId);
            span.addTag("appId", appId);
            
            return appId;
        }
    }

    /**
     * Replaces the thread's OperationContext with a fresh one. Earlier values are discarded, so
     * the batch loop calls this once per action so that each action carries its own method name
     * and key.
     */
    private void setOperationContext(String appId, String formId, String formname, String method, String opKey)
    {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        oc.setFormId(formId);
        oc.setFormName(formname);
        oc.setOpKey(opKey);
        oc.setOpMethod(method);
        OperationContext.set(oc);
    }

    private void clearAPMOperationContext()
    {
        OperationContext.remove();
    }

    /**
     * Builds the configuration for a page opened from a URL. In order it validates the list URL,
     * assigns a root page id, rejects card forms, strips right flags, fills the check app id and
     * bill status, creates the config, swaps in an error page when creation is cancelled, and adds
     * account-level settings. Every exception becomes an error action list returned as JSON, so
     * the client always gets a JSON array or object and never an exception.
     */
    @Override
    public String getConfig(Map<String, Object> params)
    {
        String formId = "";
        String appId = "";
        try
        {
            try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getConfig");)
            {
                try (TimeSpan ts = new TimeSpan();)
                {
                    // May be null. Every later use of formId is guarded by a blank check or passed
                    // to code that accepts it.
                    formId = (String) params.get("formId");
                    span.addTag("formId", formId);
                    span.addLocaleTag("params", params);
                    
                    // 校验列表控件URL参数的配置是否合理
                    if (!checkListShowUrlConfig(params)) {
                        // The returned JSON is the config of the error_illegalurlparam form
                        // instead of the requested one. No page id is assigned on this path.
                        Map<String, Object> errPage = new HashMap<>(3);
                        errPage.put("formId", "error_illegalurlparam");
                        return SerializationUtils.toJsonString(FormConfigFactory.createConfig(errPage));
                    }

                    if (StringUtils.isNotBlank(formId))
                    {
                        // Defaults to "false"; only the exact string "true" turns the check on.
                        String checkParamCheck = System.getProperty("open.url.param.check", "false");
                        // 开启URL参数校验时，旧版开发平台只允许从home入口访问
                        if("true".equals(checkParamCheck) && "pc_devportal_main".equals(formId)){
                            String accessType=(String) params.get("accesstype");
                            if(!"home".equals(accessType)){
                            String errInfo = ResManager.loadKDString("研发内网不支持直接访问旧版开发平台，请移步新版开发平台。", "FormServiceImpl_14", BOS_MSERVICE_FORM, new Object[0]);
                            String result = showConfigErrMsg("UNSUPPORTED", errInfo);
                            span.addLocaleTag(SPAN_TAG_RETURN, result);
                            return result;
                            }
                        }
                        // appId stays "" when no formId is given. It is later used for the
                        // operation context and the behaviour log.
                        appId = getAppId(formId);
                    }
                    
                    String targetFormNumber = (String) params.get(TARGET_FORM_ID);
                    // Copies the target form's number and metadata id into params so createConfig
                    // opens that form.
                    if (StringUtils.isNotBlank(targetFormNumber))
                    {
                        params.put("number", targetFormNumber);
                        String targetFormId = MetadataDao.getIdByNumber(targetFormNumber, MetaCategory.Form);
                        params.put("id", targetFormId);
                    }
                    Object rootPageId = params.get("rootPageId");
                    // A request without rootPageId opens a new root page.
                    if (rootPageId == null)
                    {
                        // The id is "root" plus the 32 hex digits of a UUID with its dashes
                        // removed. handleTimeout relies on the "root" prefix to refresh rather
                        // than close a timed-out page.
                        String pageId = "root" + UUID.randomUUID().toString().replace("-", "");
                        params.put(PAGE_ID, pageId);
                        params.put("rootPageId", pageId);
                        // A share flag found for formId plus flag is stored under the new page id,
                        // with 60000 passed as its lifetime argument.
                        if ((params.get("flag")) != null) {
                            String flag = String.valueOf(params.get("flag"));
                            String shareFlag = CacheData.getAttribute("flag", formId + flag);
                            if (StringUtils.isNotEmpty(shareFlag)) {
                                CacheData.setAttribute("share", pageId, shareFlag, 60000);
                            }
                        }
                    }

                    // 轻量卡片不允许直接访问
                    if (StringUtils.isNotBlank(formId)) {
                        FormConfig config = FormMetadataCache.getFormConfig(formId);
                        // Forms whose model type is "CardModel" get an UNSUPPORTED error action
                        // instead of a config. A form without a config passes through.
                        if (config != null && config.getModelType().equals("CardModel")) {
                            String errInfo = ResManager.loadKDString("轻量卡片暂不支持直接挂载", "FormServiceImpl_8", BOS_MSERVICE_FORM, new Object[0]);
                            String result = showConfigErrMsg("UNSUPPORTED", errInfo);
                            span.addLocaleTag(SPAN_TAG_RETURN, result);
                            return result;
                        }
                    }
                    
                    // getConfig方法是前端入口，不允许hasRight为true
                    params.remove("hasRight");
                    // Both entries are removed before createConfig sees params, so only rights
                    // computed on the server apply.
                    params.remove("permissionItemId");
                    
                    // 未指定应用时，取父页面的应用作为校验权限的appId
                    setCheckRightAppIdByParentPageId(params);
                    // 按单据状态字段设置billStatus
                    setBillStatus(params);
                    
                    Map<String, Object> config = FormConfigFactory.createConfig(params);
                    // Falls back to "nocaption" when the config has no caption, so the operation
                    // context always has a name.
                    String formName = config.get(CAPTION) == null ? "nocaption" : config.get(CAPTION).toString();
                    setOperationContext(appId, formId, formName, "getconfig", "Form");
                    
                    // createConfig signals a refusal by a non-null "cancel" entry, with the reason
                    // under cancelMessage and an ErrorPageCode under errorCode.
                    if (config.get(CANCEL) != null)
                    {
                        String cancelMessage = (String) config.get(CANCEL_MESSAGE);
                        ErrorPageCode pageCode = (ErrorPageCode) config.get("errorCode");
                        //公共分享链接中显示文字描述
                        if (params.get("shareId") != null) {
                            String errorType = "UNSUPPORTED";
                            if (403 == pageCode.getCode()) {
                                errorType = "FORBIDDEN";
                            } else if (404 == pageCode.getCode()) {
                                errorType = "RESOURCE_NOT_FOUND";
                            }
                            String result = showConfigErrMsg(errorType, cancelMessage);
                            span.addLocaleTag(SPAN_TAG_RETURN, result);
                            return result;
                        }
                        String errorFormId = ErrorPageFactory.get(pageCode);
                        Map<String, Object> newparams = new HashMap<>(4);
                        newparams.put("formId", errorFormId);
                        // The error form gets its own fresh root page id, unrelated to the one
                        // placed in params above.
                        String pageId = "root" + UUID.randomUUID().toString().replace("-", "");
                        newparams.put(PAGE_ID, pageId);
                        newparams.put("rootPageId", pageId);
                        
                        Map<String, Object> customParams = new HashMap<>(4);
                        customParams.put(CANCEL_MESSAGE, cancelMessage);
                        customParams.put("formName", formName);
                        newparams.put("customParams", customParams);
                        
                        String client = RequestContext.get().getClient();
                        if ("mobile".equals(client))
                        {
                            // On mobile the error page also gets a caption for 403 and 404; other
                            // codes keep the error form's own caption.
                            if (403 == pageCode.getCode()) {
                                newparams.put(CAPTION, ResManager.loadKDString("无权限","FormServiceImpl_16", BOS_MSERVICE_FORM, new Object[0]));
                            } else if (404 == pageCode.getCode()) {
                                newparams.put(CAPTION, ResManager.loadKDString("找不到页面","FormServiceImpl_21", BOS_MSERVICE_FORM, new Object[0]));
                            }
                        }

                        // The refused config is replaced by the error form's config. The original
                        // cancel message is copied in so the client can still show it.
                        config = FormConfigFactory.createConfig(newparams);
                        config.put(CANCEL_MESSAGE, cancelMessage);
                    }
                    // Added to both normal and error-page configs.
                    Boolean saas = SystemParamServiceImpl.checkIsPrivateCloud(RequestContext.get().getAccountId());
                    config.put("saas", saas);
                    
                    config.put("yzjUrl", SystemParamServiceImpl.getYzjUrl(RequestContext.get().getAccountId()));
                    
                    // A status is added only when targetFormId was given, and defaults to "edit"
                    // when the Status parameter is blank.
                    if (StringUtils.isNotBlank(targetFormNumber))
                    {
                        String status = (String)params.get(STATUS);
                        if (StringUtils.isBlank(status))
                            status = STATUS_EDIT;
                        
                        config.put(STATUS_L, status);
                    }
                    String json = SerializationUtils.toJsonString(config);
                    
                    String isOpenRemoteWindow = params.get("isComeRemoteOpenWindow") == null ? "" : (String)params.get("isComeRemoteOpenWindow");
                    // For windows opened remotely, the final JSON is saved in the page's cache
                    // under "formconfig", where getConfigByPageId reads it back.
                    if (StringUtils.isNotEmpty(isOpenRemoteWindow) && "true".equals(isOpenRemoteWindow)){
                        String pageId = config.get(PAGE_ID) == null ? "" : (String)config.get(PAGE_ID);
                        if (StringUtils.isNotEmpty(pageId)){
                            IPageCache pageCache = new PageCache(pageId);
                            pageCache.put("formconfig", json);
                            pageCache.saveChanges();
                        }
                    }
                    
                    // Elapsed milliseconds since the TimeSpan opened, recorded as a getConfig
                    // behaviour log entry.
                    Long timespan = ts.getCostMS();
                    UserBehaviorLogServiceHelper.writeLog(appId, formId, GET_CONFIG, timespan);
                    
                    span.addLocaleTag(SPAN_TAG_RETURN, json);
                    
                    return json;
                }
            }
        }
        catch (Exception e)
        {
            // pageId is "" and the method name is not "close", so no closeWindow action is added
            // to the error list.
            String errStr = SerializationUtils.toJsonString(createJSONObjectException("", GET_CONFIG, e, GET_CONFIG));
            log.error(errStr, e);
            return errStr;
        }
    }
    
    /**
     * 校验列表控件URL参数的配置是否合理
     * 应用参数checkurl为true时进行校验：PC列表打开移动单据则校验不通过。
     * @param openParameter 打开参数
     * @return 校验是否通过
     */
    private boolean checkListShowUrlConfig(Map<String, Object> openParameter) {
        
        // Reads the checkurl flag from the app parameters of a fixed app id at the parameter root
        // org. The check runs only when the flag parses as true.
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setViewType("15");
        param.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        Map<String, Object> appParams = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // The flag may arrive as a Boolean or a String. String.valueOf followed by parseBoolean
        // handles both, and the default false means the check is off.
        Object isCheck = appParams.getOrDefault("checkurl", false);
        
        String type = (String) openParameter.get("type");
        boolean isPcList = "list".equals(type);
        boolean isMobList = "mobilelist".equals(type);
        boolean isList = isPcList || isMobList;
        String billFormId = (String) openParameter.get("billFormId");
        String formId = (String) openParameter.get("formId");
        // With a list type but no formId, the standard list form is assumed: "bos_moblist" for
        // mobile lists, "bos_list" otherwise.
        if (StringUtils.isBlank(formId) && isList) {
            if (isMobList)
            {
                // 移动列表
                formId = "bos_moblist";
            } else
            {
                // PC列表
                formId = "bos_list";
            }
        }
        boolean result;
        try {
            
            // 未指定type时，根据列表表单的模型类型判断列表类型
            if (StringUtils.isBlank(type) && StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(billFormId)) {
                FormConfig listFormConfig = FormMetadataCache.getFormConfig(formId);
                if (listFormConfig != null) {
                    isPcList = "list".equals(listFormConfig.getModelType());
                    isMobList = "mobilelist".equals(listFormConfig.getModelType());
                }
            }
            isList = isPcList || isMobList;
            // Everything that is not a list, or any request while the flag is off, passes.
            if (!Boolean.parseBoolean(String.valueOf(isCheck)) || !isList) {
                return true;
            }
            // A missing config makes getModelType throw; the catch below turns that into a pass.
            FormConfig billFormConfig = FormMetadataCache.getFormConfig(billFormId);
            FormConfig listFormConfig = FormMetadataCache.getFormConfig(formId);
            String billModelType = billFormConfig.getModelType();
            String listModelType = listFormConfig.getModelType();
            // Fails only for a PC list showing a "mobilebill" bill. For example, type "list" with
            // a mobilebill billFormId and checkurl true gives false, and getConfig answers with
            // error_illegalurlparam.
            if (billModelType == null || listModelType == null) {
                result = true;
            } else if ("mobilebill".equals(billModelType) && isPcList) {
                // PC列表不允许打开移动单据
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            log.warn(e);
            result = true;
        }
        return result;
    }

    /**
     * Builds the config for a show parameter stored earlier in TempShowParamCache under cacheId.
     * The stored parameter must carry the caller's global session id. Failures, including a
     * cancelled config, are thrown as RuntimeExceptions inside the try and returned as error
     * action JSON.
     */
    @Override
    public String getConfigByParameter(String cacheId)
    {
        String formId = "";
        String appId = "";
        try
        {
            try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getConfigByParameter");)
            {
                try (TimeSpan ts = new TimeSpan();)
                {
                    span.addTag("cacheId", cacheId);
                    
                    FormShowParameter parameter = TempShowParamCache.get(cacheId);
                    if (parameter == null)
                    {
                        throw new RuntimeException("formshowparam not found in cache");
                    }
                    RequestContext rs = RequestContext.get();
                    // A parameter created in one session cannot be opened from another; the
                    // mismatch becomes an error response.
                    if (!(StringUtils.equals(rs.getGlobalSessionId(), parameter.getSessionId())))
                    {
                        throw new RuntimeException("Illegal session access");
                    }
                    formId = parameter.getFormId();
                    if (StringUtils.isNotBlank(formId))
                    {
                        appId = getAppId(formId);
                    }
                    Map<String, Object> config = FormConfigFactory.createConfig(parameter);
                    setOperationContext(appId, formId, config.get(CAPTION) == null ? "nocaption" : config.get(CAPTION).toString(), "getconfig", "Form");
                    if (config.get(CANCEL) != null)
                    {
                        // Unlike getConfig, a refusal opens no error page; the cancel message
                        // becomes the error text.
                        throw new RuntimeException((String) config.get(CANCEL_MESSAGE));
                    }
                    String json = SerializationUtils.toJsonString(config);
                    Long timeSpan = ts.getCostMS();
                    UserBehaviorLogServiceHelper.writeLog(appId, formId, GET_CONFIG, timeSpan);
                    
                    span.addLocaleTag(SPAN_TAG_RETURN, json);
                    
                    return json;
                }
            }
        }
        catch (Exception e)
        {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException("", "getConfigByParameter", e, "getConfigByParameter"));
            log.error(errStr, e);
            return errStr;
        }
    }

    /**
     * Forwards a closed child window's callback to the controller of the page named in the wrapper
     * and returns the actions that page queued. A missing view throws to the caller. srv starts as
     * null so that destory runs only when a controller was obtained.
     */
    @Override
    public List<Object> closeCallBack(CloseCallBackWraper closeCallBackWraper)
    {
        IFormController srv = null;
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "closeCallBack");)
        {
            span.addLocaleTag("closeCallBackWraper", closeCallBackWraper);
            
            FormView formView = (FormView) SessionManager.getCurrent().getView(closeCallBackWraper.getPageId());
            srv = (IFormController) formView.getService(IFormController.class);
            srv.formClosedCallBack(closeCallBackWraper);
            return formView.getActionResult();
        }
        finally
        {
            if (srv != null)
            {
                srv.destory();
            }
        }
    }

    /**
     * Cleans up after a session: it releases locks held by that session id, clears its page caches
     * and notifies the task client.
     */
    @Override
    public void sessionEnd(String sessionId)
    {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "sessionEnd"))
        {
            span.addTag("sessionId", sessionId);
            AutoReleaseLock.create().clearLoseLock(sessionId);
            RootPageCache.clearSessionPageCache(sessionId);
            TaskClientProxy.sessionEnd();
        }
    }

    /**
     * Returns the JSON that getConfig saved under "formconfig" for remotely opened windows, or ""
     * when nothing was saved.
     */
    @Override
    public String getConfigByPageId(String pageId)
    {
        String formConfig = "";
        try
        {
            // Sets the JVM-wide default locale, not one limited to this request.
            Locale.setDefault(Locale.CHINA);
            IPageCache pageCache = new PageCache(pageId);
            // Takes the page off the delayed-clear list. A pending ReleaseTask for it then finds
            // the id gone and leaves the cache in place.
            RootPageCache.removeDelayClearPageId(pageId);
            formConfig = pageCache.get("formconfig") == null ? "" : pageCache.get("formconfig");
        }
        catch (Exception ex)
        {
            // The full stack trace is sent only when isShowStackTrace allows it; otherwise the
            // client gets the trace id text from getNormalError.
            String error = isShowStackTrace() ? Throwables.getStackTraceAsString(ex) : getNormalError();
            throw new KDException(error);
        }
        return formConfig;
    }

    /**
     * Builds a generic error text, e.g. "TraceId:abc\r\n getConfigByPageId.do  error ". The trace
     * id line is omitted when there is no request context.
     */
    private String getNormalError()
    {
        RequestContext requestContext = RequestContext.get();
        String msg = "";
        if (requestContext != null)
        {
            msg = "TraceId:" + requestContext.getTraceId() + "\r\n";
        }
        msg = msg + " getConfigByPageId.do  error ";

        return msg;
    }

    /**
     * Ignores id and returns the classpath resource /form.meta.json as text.
     */
    @Override
    public String getMetadata(String id)
    {
        InputStream in = FormServiceImpl.class.getResourceAsStream("/form.meta.json");
        return getFile(in);
    }
    
    /**
     * Decides whether a batch only confirms, closes or releases. It examines only the first
     * action, so params must be non-empty. For example,
     * [{"methodName":"itemClick","args":["btnclose"]}] returns true because the args string
     * contains "close". Excluded batches skip the right, run and metadata checks in
     * batchInvokeAction.
     */
    private boolean excludeMethod(List<Map<String, Object>> params)
    {
        return (params.get(0).get(METHOD_NAME).equals("afterConfirm")
                || params.get(0).get(METHOD_NAME).equals(RELEASE))
            || (params.get(0).get(METHOD_NAME).equals("itemClick") && params.get(0).get("args").toString().contains("close"))
            || (params.get(0).get(METHOD_NAME).equals("close"));
    }
    
    /**
     * 处理异步操作过程又重新校验了数据权限时，如果不赋权，控制用户操作页面的功能
     * @param pageId
     * @param strParams
     * @return 
     */
    private String handleCancelDataRight(String pageId, String strParams)
    {
        // Builds the "data right changed" confirm. Its id is "showErr", which handleLoginOut and
        // handleTimeout do not treat specially.
        String cancelMsg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "FormServiceImpl_10", BOS_MSERVICE_FORM, new Object[0]);
        logWarn(String.format("%s:pageId=%s,accountId=%s,client=%s", 
                cancelMsg,
                pageId,
                CacheKeyUtil.getAcctId(),
                RequestContext.get().getClient()),
                "handleCancelDataRight()");
        // Wrapped as a single showConfirm action with no buttons.
        return SerializationUtils.toJsonString(showTimeOutMessage(cancelMsg, "showErr"));
    }
    
    /**
     * 处理异步操作过程又重新校验了查看、修改权限时，如果不赋权，控制用户操作页面的功能
     * @param formShowParamter
     * @param pageId
     * @param strParams
     * @return 
     */
    private String handleCancelRight(FormShowParameter formShowParamter, String pageId, String strParams)
    {
        // Assumes the show parameter has a form config with a caption.
        FormConfig config = formShowParamter.getFormConfig();
        String formName = config.getCaption().toString();
        String permItem = formShowParamter.getPermissionItemId();
        String msg;
        // Each of the two compared permission item ids selects its own wording; any other id,
        // including null, gets the third message.
        if ("47156aff000000ac".equals(permItem)) {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"新增权限已发生变更，无法继续操作，请重新打开页面。", "FormServiceImpl_17", BOS_MSERVICE_FORM, new Object[0]),
                    formName);
        } else if ("4715a0df000000ac".equals(permItem)) {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"修改权限已发生变更，无法继续操作，请重新打开页面。", "FormServiceImpl_18", BOS_MSERVICE_FORM, new Object[0]),
                    formName);
        } else {
            msg = String.format(ResManager.loadKDString("对不起，您的\"%1$s\"查询权限已发生变更，无法继续操作，请重新打开页面。", "FormServiceImpl_19", BOS_MSERVICE_FORM, new Object[0]),
                    formName);
        }
        logWarn(String.format("%s:pageId=%s,accountId=%s,client=%s", 
                msg,
                pageId,
                CacheKeyUtil.getAcctId(),
                RequestContext.get().getClient()),
                "handleCancelRight()");
        return SerializationUtils.toJsonString(showTimeOutMessage(msg, "showErr"));
    }
    
    /**
     * 页面异步操作之前重新校验当前会话打开页面的权限
     * 1.对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。
     * 2.对不起，您的新增/修改/查询权限已发生变更，无法继续操作，请重新打开页面。
     * @param params
     * @param formView
     * @param dataParams
     * @return
     */
    private String handleReCheckRight(List<Map<String, Object>> params, IFormView formView, String dataParams)
    {
        // Excluded batches skip all right checks, so a user whose rights changed can still
        // confirm, close or release the page.
        if(!excludeMethod(params))
        {
            FormShowParameter showParameter = formView.getFormShowParameter();
            // cancelRight works as a small state: 1 means a recheck is pending, 2 means the
            // recheck refused, and 0 means it passed. Only state 1 triggers a right check by
            // current user id.
            if (showParameter.getCancelRight() == 1)
            {
                // 本次操作需校验查看、修改、新增权限
                long userId = RequestContext.get().getCurrUserId();
                Map<String, Object> ret = new HashMap<>();
                FormConfigFactory.checkShowFormRightByUserID(showParameter, ret, userId);
                if(ret.containsKey(CANCEL))
                {
                    // A cancel entry in ret means the check refused. State 2 then makes this
                    // request and every later non-excluded one return the right message.
                    showParameter.setCancelRight(2);
                }
                else
                {
                    showParameter.setCancelRight(0);
                }
                // Saves the new state so the next request on this page sees it without checking
                // again.
                formView.cacheFormShowParameter();
            }
            if (showParameter.getCancelRight() == 2)
            {
                return handleCancelRight(showParameter, showParameter.getPageId(), dataParams);
            }
            // Checked only after the view right. A page flagged for data right always answers with
            // the data message.
            if (showParameter.isCancelDataRight())
            {
                return handleCancelDataRight(showParameter.getPageId(), dataParams);
            }    
        }
        return "";
    }

    /**
     * Same as the three-argument overload with an empty action parameter map, so the request
     * counts as non-web and no CSRF token is checked or refreshed.
     */
    @Override
    public String batchInvokeAction(String pageId, String dataParams)
    {
        return batchInvokeAction(pageId, dataParams, new HashMap<>());
    }

    /**
     * Runs a JSON array of client actions on one page. It first handles a blank pageId, a missing
     * view (timeout), a session mismatch, changed rights, a forbidden run, changed runtime
     * metadata and a view-side interrupt. Otherwise each action is dispatched in order and the
     * results are concatenated. The outer finally resets SessionManager on every return path,
     * including the early returns.
     */
    @Override
    public String batchInvokeAction(String pageId, String dataParams, Map<String, Object> actionParams)
    {
        try (EntityTraceSpan spanBatch = EntityTracer.create(TYPE_FORM_SERVICE, "batchInvokeAction");)
        {
            spanBatch.addTag(PAGE_ID, pageId);
            spanBatch.addLocaleTag("params", dataParams);
            // The client URL is tagged only for realtime spans.
            if (spanBatch.isRealtime())
            {
                spanBatch.addLocaleTag("clientUrl", RequestContext.get().getClientUrl());
            }
            // No page can be resolved without an id. The error goes back as JSON and the request
            // URL is logged.
            if (StringUtils.isEmpty(pageId))
            {
                Exception e1 = new IllegalArgumentException(ResManager.loadKDString("参数pageId不能为空", "FormServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
                String errStr = SerializationUtils.toJsonString(createJSONObjectException("", dataParams, e1, ""));
                log.error(errStr, e1);
                RequestContext ctx = RequestContext.get();
                String clientUrl = ctx == null ? null : ctx.getClientUrl();
                String queryStr = ctx == null ? null : ctx.getQueryString();
                log.warn("batchInvokeAction, pageId is null, dataParams: '{}', url:'{}?{}'", new Object[]{dataParams, clientUrl, queryStr});
                spanBatch.addLocaleTag(SPAN_TAG_RETURN, errStr);
                return errStr;
            }
            
            // Each element is a map with "key", "methodName", "args" (a JSON array) and optional
            // "postData".
            List<Map<String, Object>> params = (List<Map<String, Object>>) SerializationUtils.fromJsonString(dataParams, List.class);
            SessionManager sm = SessionManager.getCurrent();
            sm.setRequestThread(true);
            IFormView formView = sm.getView(pageId);
            if (formView != null)
            {
                FormShowParameter showParameter = formView.getFormShowParameter();
                StringBuilder methodKey = new StringBuilder();
                String methodName = null;
                String sessionId = formView.getFormShowParameter().getSessionId();
                // A view opened under another session is not run. The user is asked to log in
                // again or refresh.
                if (needHandleLoginOut(formView))
                {
                    String result = handleLoginOut(pageId, sessionId, dataParams, params);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, result);
                    return result;
                }
                String result = handleReCheckRight(params, formView, dataParams);
                // Saved even when no recheck happened, so any state change made during
                // handleReCheckRight or before it is persisted.
                formView.cacheFormShowParameter();
                if (!StringUtils.isBlank(result))
                {
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, result);
                    return result;
                }
                ForbiddenRunService forbiddenRunService = new ForbiddenRunService(formView, params);
                // Both guards are skipped for excluded batches, so confirm, close and release
                // still reach the page.
                if (!excludeMethod(params) && forbiddenRunService.isForbiddenRun())
                {
                    return forbiddenRunService.showForbiddenRunMessage();
                }
                if (!excludeMethod(params) && showParameter.isRuntimeMetaChanged())
                {
                    return SerializationUtils.toJsonString(showMetadataChangeMessage(
                            String.format(ResManager.loadKDString("抱歉，您当前编辑【%1$s】的版本已经发生了变更，请重新打开页面。", "FormServiceImpl_22", BOS_MSERVICE_FORM, new Object[0]), showParameter.getFormName())));
                }
                if (formView instanceof AbstractFormView)
                {
                    // A non-empty result ends the request without running any action.
                    String interruptResult = ((AbstractFormView)formView).checkAndInterruptNextRequest(params);
                    if (StringUtils.isNotEmpty(interruptResult))
                    {
                        return interruptResult;
                    }
                }
                String paramKey = "";
                String formId = "";
                String appId = "";
                IFormController srv = (IFormController) formView.getService(IFormController.class);
                // Ensures the CSRF token is checked at most once per batch, on the first action
                // with a non-blank key other than "progressbarap".
                boolean isChecked = false;
                String questCsrfToken = "";
                boolean isWeb = isWebAction(actionParams);
                try
                {
                    // The controller may answer the whole batch itself; a non-blank result is
                    // returned unchanged and the loop is skipped.
                    String ctsyJsonResult = srv.batchInvokeAction(dataParams, actionParams);
                    if (StringUtils.isNotBlank(ctsyJsonResult))
                    {
                        spanBatch.addLocaleTag(SPAN_TAG_CTSY_RETURN, ctsyJsonResult);
                        return ctsyJsonResult;
                    }
                    if (params.size() > 1)
                    {
                        // Lets the private invokeAction count down through a batch; single actions
                        // leave the key unset.
                        ThreadTruck.put(TH_INVOKE_COUNT, params.size());
                    }
                    List<Object> results = new ArrayList<>();
                    for (Map<String, Object> param : params)
                    {
                        paramKey = (String) param.get("key");
                        methodName = (String) param.get(METHOD_NAME);
                        formId = showParameter.getIdentifyFormId();
                        appId = showParameter.getServiceAppId();
                        setOperationContext(appId, formId, showParameter.getFormName(), methodName, paramKey);
                        Object argsValue = param.get("args");
                        // A shared page accepts only loadData. Any other action ends the batch
                        // with "[]", which drops the results of actions already run.
                        if (StringUtils.isNotBlank(showParameter.getShareId()) && !"loadData".equals(methodName))
                        {
                            spanBatch.addLocaleTag(SPAN_TAG_RETURN, "[]");
                            return SerializationUtils.toJsonString(new ArrayList<>());
                        }
                        long actionStartTimeStamp = System.currentTimeMillis();
                        try (EntityTraceSpan span2 = EntityTracer.create(TYPE_FORM_SERVICE, showParameter.getFormId() + "." + methodName);)
                        {
                            span2.addTag("formId", formId);
                            span2.addTag("entity", formView.getEntityId());
                            span2.addTag("key", paramKey);
                            if (span2.isRealtime())
                            {
                                span2.fireEvent("invokeAction");
                            }
                            if (isWeb && !isChecked && StringUtils.isNotBlank(paramKey) && !"progressbarap".equals(paramKey))
                            {
                                // The token is taken from the action parameters' "pagesign" first,
                                // and from the action's own "_csrftoken_" only when that is blank.
                                questCsrfToken = (String)actionParams.get("pagesign");
                                if (StringUtils.isBlank(questCsrfToken))
                                {
                                    questCsrfToken = (String)param.get("_csrftoken_");
                                    if (StringUtils.isNotBlank(questCsrfToken) && spanBatch.isRealtime())
                                    {
                                        spanBatch.addTag("csrftoken is null：", "true");
                                    }
                                }
                                // Runs before the action is dispatched, so a failing check raises
                                // into the catch below, which returns it as an error list.
                                srv.checkCsrfToken(questCsrfToken);
                                isChecked = true;
                            }
                            Object[] args = null;
                            Object post = param.get("postData");
                            // args must be a JSON array; a missing "args" entry fails here.
                            args = ((List<?>) argsValue).toArray();
                            forbiddenRunService.writeLog(pageId, param);
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> postData = (List<Map<String, Object>>) post;
                            results.addAll(invokeAction(formView, paramKey, methodName, args, postData, actionParams));
                            // Builds the audit key path across the whole batch. For example,
                            // formId "f1", key "btnok", method "click" and args ["a"] append
                            // "f1.btnok.click.a.".
                            methodKey.append(formId).append('.').append(paramKey).append('.').append(methodName).append('.');
                            if (args != null)
                            {
                                for (Object arg : args)
                                {
                                    methodKey.append(arg).append('.');
                                }
                            }
                            long spanCost = span2.getCost();
                            UserBehaviorLogServiceHelper.writeLog(appId, formId, paramKey + '.' + methodName, spanCost);
                            long actionCost = System.currentTimeMillis() - actionStartTimeStamp;
                            PerfLogger.logCost("formAction", actionCost, null);
                        }
                    }

                    // Performance audit warnings are added only for non-mobile clients and views.
                    // They are skipped for accounts whose id occurs in the audit.disableaccount
                    // property, which is matched as a substring.
                    if (!"mobile".equals(RequestContext.get().getClient()) && !(formView instanceof IMobileView))
                    {
                        String audit = Audit.getShowMessage();
                        if (audit != null)
                        {
                            String accts = System.getProperty("audit.disableaccount", "");
                            if (!accts.contains(RequestContext.get().getAccountId()))
                            {
                                String auditKey = appId + "." + methodKey + "." + RequestContext.get().getAccountId();
                                // The first time a key is seen it is only recorded. From the
                                // second identical request on, a showMessage warning is appended.
                                if (auditFirst.contains(auditKey))
                                {
                                    results.add(createAuditWarnMsg(audit));
                                }
                                else
                                {
                                    auditFirst.add(auditKey);
                                }
                            }
                        }
                    }
                    // The refreshed token goes to the front of the result list, also on the error
                    // path below.
                    updateCsrfToken(srv, isWeb, results);
                    String jsonString = SerializationUtils.toJsonString(results);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                    return jsonString;
                }
                catch (Exception e1)
                {
                    List<Object> results = new ArrayList<>();
                    updateCsrfToken(srv, isWeb, results);
                    results.addAll(createJSONObjectException(pageId, methodName, e1, paramKey));
                    String jsonString = SerializationUtils.toJsonString(results);
                    log.error(jsonString, e1);
                    spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                    spanBatch.error(e1);
                    return jsonString;
                }
                finally
                {
                    // Clears the batch counter and releases the controller, whether the actions
                    // succeeded or failed.
                    ThreadTruck.remove(TH_INVOKE_COUNT);
                    srv.destory();
                }
            }
            else
            {
                // No view for the pageId is treated as an expired page.
                String jsonString = handleTimeout(pageId, dataParams, params);
                spanBatch.addLocaleTag(SPAN_TAG_RETURN, jsonString);
                return jsonString;
            }
        }
        catch (Exception e)
        {
            // Catches failures outside the per-page try, such as unparseable dataParams.
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, dataParams, e, ""));
            log.error(errStr, e);
            return errStr;
        }
        finally
        {
            SessionManager.reset();
        }
    }
    
    /**
     * 会话校验：页面会话与当前会话相同、分享页面或无代码分享链接时无需处理登出
     * @param formView
     * @return
     */
    private boolean needHandleLoginOut(IFormView formView)
    {
        // Returns false, so no logout is needed, when the page belongs to the current global
        // session, when the page has a share id, or when a "nocodebill" form is reached through a
        // query string containing noCodeShareId. Every other case needs the logout handling.
        String sessionId = formView.getFormShowParameter().getSessionId();
        if (RequestContext.get().getGlobalSessionId().equals(sessionId))
        {
            return false;
        }
        if (StringUtils.isNotBlank(formView.getFormShowParameter().getShareId()))
        {
            return false;
        }
        String modelType = formView.getFormShowParameter().getFormConfig().getModelType();
        if ("nocodebill".equalsIgnoreCase(modelType) && RequestContext.get().getQueryString().contains("noCodeShareId"))
        {
            return false;
        }
        return true;
    }

    /**
     * Only web requests get a new token. addCsrfTokenAction adds nothing when the returned token
     * is blank.
     */
    private void updateCsrfToken(IFormController srv, boolean isWeb, List<Object> results)
    {
        if (isWeb)
        {
            String csrfToken = srv.updateCsrfToken();
            addCsrfTokenAction(csrfToken, results);
        }
    }

    private String handleLoginOut(String pageId, String sessionid, String strParams, List<Map<String, Object>> params)
    {
        String actionId = "loginout";
        if (!params.isEmpty())
        {
            for (Map<String, Object> param : params)
            {
                String methodName = (String) param.get(METHOD_NAME);
                if (RELEASE.equals(methodName))
                {
                    actionId = "release_confirm";
                }
                else if ("afterConfirm".equals(methodName))
                {
                    @SuppressWarnings("unchecked")
                    List<Object> args = (List<Object>) param.get("args");
                    // Only the first argument of afterConfirm is examined; an afterConfirm without
                    // args fails here.
                    if ("loginout".equals(args.get(0)))
                    {
                        return SerializationUtils.toJsonString(logOff(pageId, sessionid));
                    }
                    if (REFLESH_ROOTPAGE.equals(args.get(0)))
                    {
                        return SerializationUtils.toJsonString(refleshRootPage());
                    }
                    if ("release_confirm".equals(args.get(0)))
                    {
                        return "[]";
                    }
                }
            }
        }
        logWarn(String.format("handleLoginOut, userId: %s, pageId: %s",
                RequestContext.get().getCurrUserId(),
                pageId),
                "handleLoginOut()");
        ResponseHeader.get().error(new ErrorCode("FormServiceImpl.handleLoginOut", "session is different."));
        String type = RequestContext.get().getClient();
        // Mobile clients are told the form will refresh; other clients are told to log in again.
        // Both confirms carry the same refresh id.
        if (type.equalsIgnoreCase("mobile"))
        {
            logWarn(String.format(ResManager.loadKDString("会话已发生改变，表单将刷新:pageId=%1$s,accountId=%2$s,client=%3$s", "FormServiceImpl_24", BOS_MSERVICE_FORM, new Object[0]), 
                    pageId,
                    CacheKeyUtil.getAcctId(),
                    type),
                    "handleLoginOut()");
            return SerializationUtils.toJsonString(showTimeOutMessage(ResManager.loadKDString("会话已发生改变，表单将刷新", "FormServiceImpl_6", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
        }
        logWarn(String.format(ResManager.loadKDString("会话已发生改变，将重新登录:pageId=%1$s,accountId=%2$s,client=%3$s", "FormServiceImpl_25", BOS_MSERVICE_FORM, new Object[0]),
                pageId,
                CacheKeyUtil.getAcctId(),
                type),
                "handleLoginOut()");
        return SerializationUtils.toJsonString(showTimeOutMessage(ResManager.loadKDString("长时间未操作，请重新登录", "FormServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
    }

    private String handleTimeout(String pageId, String strParams, List<Map<String, Object>> params)
    {
        if (params.size() > 0)
        {
            for(Map<String, Object> param : params)
            {
                String methodName = (String) param.get(METHOD_NAME);
                if (RELEASE.equals(methodName))
                {
                    return "[]";
                }
                if ("afterConfirm".equals(methodName))
                {
                    List<Object> args = (List<Object>) param.get("args");
                    if ("pagetimeout".equals(args.get(0)))
                    {
                        return SerializationUtils.toJsonString(closePage(pageId));
                    }
                    if (REFLESH_ROOTPAGE.equals(args.get(0)))
                    {
                        return SerializationUtils.toJsonString(refleshRootPage());
                    }
                }
            }
        }
        ResponseHeader.get().error(new ErrorCode("FormServiceImpl.handleTimeout", "login is timeout."));
        log.warn("handleTimeOut, userId: {}, pageId: {}, params: {}",
                new Object[]{RequestContext.get().getCurrUserId(),
                pageId,
                strParams});
        
        // Pages whose id starts with "root" (see getConfig) get a refresh confirm. Child pages get
        // a close confirm with id "pagetimeout", which returns as afterConfirm "pagetimeout" and
        // reaches closePage.
        if (pageId.startsWith("root"))
        {
            logWarn(String.format(ResManager.loadKDString("当前表单会话超时，表单将刷新:pageId=%1$s,accountId=%2$s", "FormServiceImpl_26", BOS_MSERVICE_FORM, new Object[0]),
                    pageId, 
                    CacheKeyUtil.getAcctId()),
                    "handleTimeout()");
            return SerializationUtils.toJsonString(showTimeOutMessage(ResManager.loadKDString("当前表单会话超时，表单将刷新。", "FormServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]), REFLESH_ROOTPAGE));
        }
        else
        {
            logWarn(String.format(ResManager.loadKDString("当前表单会话超时，表单将关闭:pageId=%1$s,accountId=%2$s", "FormServiceImpl_27", BOS_MSERVICE_FORM, new Object[0]), 
                    pageId,
                    CacheKeyUtil.getAcctId()),
                    "handleTimeout()");
            return SerializationUtils.toJsonString(showTimeOutMessage(ResManager.loadKDString("当前表单会话超时，表单将关闭。", "FormServiceImpl_3", BOS_MSERVICE_FORM, new Object[0]), "pagetimeout"));
        }
    }

    private Object closePage(String pageId)
    {
        List<Object> acts = new ArrayList<Object>();
        Map<String, Object> invalidPageAct = new HashMap<>();
        invalidPageAct.put(PAGE_ID, pageId);
        acts.add(createAction("invalidPage", invalidPageAct));
        Map<String, Object> arg = new HashMap<>();
        arg.put(PAGE_ID, pageId);
        acts.add(createAction("closeWindow", arg));
        return acts;
    }

    /**
     * 返回刷新根页面的指令
     * 
     * @return
     */
    private Object refleshRootPage()
    {
        // A single f5Refresh action whose parameter list holds one null.
        List<Object> acts = new ArrayList<Object>();
        acts.add(createAction("f5Refresh", null));
        return acts;
    }

    /**
     * Runs one action of a batch. Posted client data is applied first so the model reflects the
     * client's edits. A blank key calls the method on the controller; otherwise it calls the
     * method on the control with that key. The view's queued actions are returned after the page
     * cache is committed. Failures become error action lists instead of exceptions.
     */
    private List<Object> invokeAction(IFormView formView, String key, String methodName, Object[] args, List<Map<String, Object>> postData, Map<String, Object> actionParams)
    {
        String pageId = formView.getPageId();
        try
        {
            Locale.setDefault(Locale.CHINA);
            IFormController srv = (IFormController) formView.getService(IFormController.class);
            if (isParallelRequest(actionParams))
            {
                // Marks the model so code running under this action can tell it came from a
                // parallel web request.
                formView.getModel().putContextVariable("formaction_parallelwebrequest", true);
            }
            List<Object> actionResult = new ArrayList<>();
            try
            {
                srv.postData(postData);
                if (StringUtils.isBlank(key))
                {
                    // 以视图类名作为opKey
                    OperationContext.get().setOpKey(formView.getClass().getSimpleName());
                    Object[] newArgs = args;
                    if (postData != null && postData.size() > 0)
                    {
                        Map<String, Object> firstData = postData.get(0);
                        if (firstData != null && firstData.containsKey("_LocalStorage_"))
                        {
                            // Appends the first posted map's "_LocalStorage_" value as an extra
                            // last argument, e.g. ["x"] becomes ["x", storageValue].
                            newArgs = ArrayUtils.add(args, firstData.get("_LocalStorage_"));
                        }
                    }
                    invokeMethod(formView, srv, methodName, newArgs);
                }
                else
                {
                    // Listeners are registered before the control is looked up. A key with no
                    // matching control runs nothing and still returns the view's queued actions.
                    srv.registerListener();
                    Control ctl = formView.getControl(key);
                    EntityTracer.addLocaleTag("ctl", ctl == null ? "null" : ctl.getClass().getSimpleName());
                    if (ctl != null)
                    {
                        // 使用控件提供的opKey
                        OperationContext.get().setOpKey(ctl.getOpKey(methodName, args));
                        invokeMethod(formView, ctl, methodName, args);
                    }
                }
                actionResult = formView.getActionResult();
                // Runs only after a successful call, so cache changes made by a failing action are
                // not committed here.
                SessionManager.getCurrent().commitCache();
                return actionResult;
            }
            finally
            {
                // Counts down the batch counter set by batchInvokeAction. It is left alone when
                // that key is unset.
                Object cnt = ThreadTruck.get(TH_INVOKE_COUNT);
                if (cnt instanceof Integer)
                {
                    ThreadTruck.put(TH_INVOKE_COUNT, ((Integer)cnt).intValue() - 1);
                }
                srv.destory();
            }
        }
        catch (Exception e)
        {
            // For light extension test pages the exception goes to the extension point and the
            // action yields no client actions.
            if (isLightExtMockTest(formView))
            {
                fireLightExtTakeExceptionEvent(e);
                return Collections.emptyList();
            }
            ErrorCode errorCode = null;
            List<Object> errStr;
            // Invocation Exception 只用打印targetException，更友好，否则还需要多看一行才找到问题
            if (e instanceof InvocationTargetException)
            {
                errStr = createJSONObjectException(pageId, methodName, ((InvocationTargetException) e).getTargetException(), key);
                errorCode = CatchCustomErrorHandler.isCustomErrorAndLockPage(formView, ((InvocationTargetException) e).getTargetException());
                log.error(key + "." + methodName, (((InvocationTargetException) e).getTargetException()));
            }
            else
            {
                errStr = createJSONObjectException(pageId, methodName, e, key);
                errorCode = CatchCustomErrorHandler.isCustomErrorAndLockPage(formView, e);
                log.error(key + "." + methodName, e);
            }
            EntityTracer.error(e);
            // 自定义异常锁定页面，如果errorCode不为空，说明属于自定义异常 -> 后台统一锁定页面
            if (errorCode != null)
            {
                return showMetadataChangeMessage(
                        String.format(ResManager.loadKDString("当前“%1$s”页面“%2$s”，请联系系统管理员排查。", "FormServiceImpl_29", BOS_MSERVICE_FORM, new Object[0]), 
                        formView.getFormShowParameter().getFormName(),
                        errorCode.getMessage()));
            }
            // loadData异常时缓存错误信息，后续请求直接返回该错误
            String errPageCacheKey = "invokeAction_errStr";
            // A loadData failure is stored in the page cache. Any later failing action on the same
            // page returns that first error instead of its own.
            String errStrJson = formView.getPageCache().get(errPageCacheKey);
            if (StringUtils.isNotBlank(errStrJson))
            {
                errStr = (List<Object>)SerializationUtils.fromJsonString(errStrJson, List.class);
                // With stack traces disabled, showError opens an error form instead of sending the
                // raw list.
                return isShowStackTrace() ? errStr : showError(formView, errStr);
            }
            if (StringUtils.isNotBlank(methodName) && "loadData".equals(methodName)) {
                formView.getPageCache().put(errPageCacheKey, SerializationUtils.toJsonString(errStr));
            }
            return isShowStackTrace() ? errStr : showError(formView, errStr);
        }
    }
    
    private boolean isLightExtMockTest(IFormView formView)
    {
        if (formView instanceof IListView) {
            String billFormId = ((IListView) formView).getBillFormId();
            if (StringUtils.isNotBlank(billFormId)) {
                FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
                return formConfig != null && formConfig.isLightExt();
            }
            return false;
        }
        return formView.getFormShowParameter() != null && formView.getFormShowParameter().getFormConfig() != null && 
                formView.getFormShowParameter().getFormConfig().isLightExt();
    }
    
    private void fireLightExtTakeExceptionEvent(Exception exp)
    {
        try 
        {
            ILightExtMockTestExtPoint mockTestExtPoint = GalaxyExtPointProvider.create()
                    .getExtPointImpl(ILightExtMockTestExtPoint.class);
            if (mockTestExtPoint != null)
            {
                TakeExceptionArgs args = new TakeExceptionArgs(exp);
                mockTestExtPoint.takeException(args);
            }
        } catch (Exception e) {
            log.error("light ext take exception error", e);
        } 
    }
    
    private boolean isParallelRequest(Map<String, Object> actionParams)
    {
        if (actionParams != null && actionParams.containsKey("parallel"))
        {
            Object result = actionParams.get("parallel");
            if (result instanceof Boolean)
            {
                return (Boolean) result;
            }
            return result == null ? false : Boolean.parseBoolean(result.toString());
        }
        return false;
    }
    
    /**
     * The system property is checked first. Otherwise the public parameter "showstacktrace"
     * decides; it must be a Boolean when present. The default is false.
     */
    private static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if ((showStackTrace != null) && ("true".equals(showStackTrace))) {
            return true;
        }
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if ((cache != null) && (cache.size() > 0)) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return ((Boolean) isShowStackTrace).booleanValue();
            }
        }
        return false;
    }

    private List<Object> showError(IFormView formView, List<Object> errStr)
    {
        Map<?, ?> errorMap = (Map<?, ?>)errStr.get(0);
        String action = (String)errorMap.get("a");
        if ("showErrMsg".equals(action))
        {
            FormShowParameter parameter = new FormShowParameter();
            String client = RequestContext.get().getClient();
            boolean isWeb = !"mobile".equals(client) && !(formView instanceof IMobileView); 
            String formId = isWeb ? KEY_BOS_ERROR : KEY_BOS_ERROR_MOBILE;
            String subFormId = isWeb ? KEY_ERRORINFO : KEY_ERRORINFO_MOBILE;
            ShowType showType = isWeb ? ShowType.Modal : ShowType.Floating;
            parameter.setFormId(formId);
            parameter.setCustomParam(subFormId, errStr);
            parameter.getOpenStyle().setShowType(showType);
            formView.showForm(parameter);
            return formView.getActionResult();
        }
        else
        {
            return errStr;
        }
    }

    private Map<String, Object> createAuditWarnMsg(String audit)
    {
        Map<String, Object> jo = new HashMap<String, Object>();
        OperationContext oc = OperationContext.get();
        String formName, methodName;
        if (oc != null)
        {
            formName = oc.getFormName();
            methodName = oc.getOpMethod();
        }
        else
        {
            formName = "";
            methodName = "";
        }
        jo.put("msg", String.format(ResManager.loadKDString("%1$s性能审计不达标。方法名:%2$s", "FormServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]), formName, methodName));
        jo.put("detail", audit);
        jo.put("messageType", MessageTypes.Default);
        return createAction("showMessage", jo);
    }

    /**
     * Runs a single action on a page and returns the view's queued actions as JSON. Unlike the
     * batch path it applies none of the session, right or token steps and keeps no batch counter.
     * Any failure, including a missing view, becomes an error action list in JSON.
     */
    @Override
    public String invokeAction(String pageId, String key, String methodName, Object[] args, List<Map<String, Object>> postData)
    {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "invokeAction"))
        {
            if (span.isRealtime())
            {
                span.addTag(PAGE_ID, pageId);
                span.addTag("key", key);
                span.addTag(METHOD_NAME, methodName);
                span.addTag("args", args == null ? null : SerializationUtils.toJsonString(args));
                span.addTag("postData", postData == null ? null : SerializationUtils.toJsonString(postData));
                span.fireEvent("invokeAction");
            }
            Locale.setDefault(Locale.CHINA);
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            IFormController srv = (IFormController) formView.getService(IFormController.class);
            String formId = formView.getFormShowParameter().getFormId();
            String appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), methodName, key);
            try
            {
                srv.postData(postData);
                if (StringUtils.isBlank(key))
                {
                    // Without a key the method runs on the controller. Otherwise it runs on the
                    // control, and a missing control makes invokeMethod fail on the null target.
                    invokeMethod(formView, srv, methodName, args);
                }
                else
                {
                    Object ctl = formView.getControl(key);
                    invokeMethod(formView, ctl, methodName, args);
                }
                List<Object> actionResult = formView.getActionResult();
                return SerializationUtils.toJsonString(actionResult);
            }
            finally
            {
                srv.destory();
            }
        }
        catch (Exception e)
        {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, methodName, e, key));
            log.error(errStr, e);
            return errStr;
        }
    }

    @Override
    public List<Object> logOff(String pageId, String sessionid)
    {
        List<Object> acts = new ArrayList<Object>();
        Map<String, String> mpURL = new HashMap<String, String>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        acts.add(createAction("openUrl", mpURL));
        return acts;
    }

    private Map<String, Object> createAction(String actionName, Object arg)
    {
        Map<String, Object> action = new HashMap<String, Object>();
        action.put("a", actionName);
        List<Object> paras = new ArrayList<Object>(1);
        paras.add(arg);
        action.put("p", paras);
        return action;
    }

    private List<Object> showTimeOutMessage(String msg, String timeoutType)
    {
        List<Object> acts = new ArrayList<Object>();
        Map<String, Object> jo = new HashMap<String, Object>();
        jo.put("msg", msg);
        jo.put("detail", "");
        jo.put("id", timeoutType);
        jo.put("messageType", MessageTypes.Default);
        jo.put("confirmType", ConfirmTypes.Default.getValue());
        jo.put("button_type", MessageBoxOptions.None.getValue());
        acts.add(createAction("showConfirm", jo));
        return acts;
    }
    
    private List<Object> showMetadataChangeMessage(String msg)
    {
        List<Object> acts = new ArrayList<Object>();
        Map<String, Object> jo = new HashMap<String, Object>();
        jo.put("msg", msg);
        jo.put("messageType", MessageTypes.Default);
        acts.add(createAction("showMessage", jo));
        return acts;
    }

    private String getFile(InputStream in)
    {
        StringBuilder sb;
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));// 按UTF-8读取
            String line = null;
            sb = new StringBuilder();
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
        }
        catch (Throwable t)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                log.error(e);
            }
            return "";
        }
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            log.error(e);
        }
        return sb.toString();
    }

    private List<Object> createJSONObjectException(String pageId, String method, Throwable ex, String key)
    {
        try
        {
            TX.setResponseException(ex);
            List<Object> acts = new ArrayList<Object>();
            Map<String, Object> action = ExceptionHandler.HandlerErr(ex, key);
            acts.add(action);
            if ("close".equals(method))
            {
                Map<String, Object> arg = new HashMap<String, Object>();
                arg.put(PAGE_ID, pageId);
                action = new HashMap<String, Object>();
                action.put("a", "closeWindow");
                List<Object> paras = new ArrayList<Object>(1);
                paras.add(arg);
                action.put("p", paras);
                acts.add(action);
            }
            ResponseHeader.get().error(new ErrorCode("FormServiceInvoke/", ex.getMessage()));
            return acts;
        }
        catch (Throwable ex2)
        {
            if (ex != null)
            {
                log.error(ex);
            }
            throw ex2;
        }
    }

    @Override
    public String yzjChatCallbackAction(Map<String, String> map)
    {
        // 群组ID
        String groupId = "";
        if (!StringUtils.isBlank(map.get("groupId")))
        {
            groupId = map.get("groupId");
        }
        // 表单ID
        String formid = "";
        if (!StringUtils.isBlank(map.get("formid")))
        {
            formid = map.get("formid");
        }
        // 单据ID
        String pkid = "";
        if (!StringUtils.isBlank(map.get("pkid")))
        {
            pkid = map.get("pkid");
        }
        // 群绑定的组织ID
        String eid = "";
        if (!StringUtils.isBlank(map.get("eid")))
        {
            eid = map.get("eid");
        }

        return "{\"data\":\"id=3dsfj7322jfnbg20s3d2\",\"error\": null,\"errorCode\":0,\"success\":true}";
    }

    @Override
    public Object getQingDataOfObject(String pageId, String key, int startRow, int limit ) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), GET_QING_DATA, key);
            if (StringUtils.isBlank(key)) {
                IFormController srv = (IFormController) formView.getService(IFormController.class);
                try {
                    return invokeMethod(formView, srv, GET_QING_DATA, new Object[] {startRow, limit});
                } finally {
                    srv.destory();
                }
            } else {
                Control ctrl = formView.getControl(key);
                if (ctrl instanceof IQingAnalysis) {
                    IQingAnalysis qingA = (IQingAnalysis) ctrl;
                    QingData data = qingA.getQingData(pageId, startRow, limit);
                    return data != null ? data : new QingData();
                } else {

                    return SerializationUtils.toJsonString(CONTROL_WITH_KEY + key + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
                }
            }
        } catch (Exception e) {
            String debugInfo = String.format(ResManager.loadKDString("轻分析取数异常,pageId:%1$s,key:%2$s,startRow:%3$s,limit:%4$s","FormServiceImpl_5", BOS_MSERVICE_FORM, new Object[0]), pageId, key, startRow, limit);
            log.error(debugInfo, e);
            return SerializationUtils.toJsonString(createJSONObjectException(pageId, GET_QING_DATA, e, ""));
        }
    }
    
    
    @Override
    public String getQingCtrlPlugin(String pageId, String ctrKey) {
        if ((ctrKey == null) || (ctrKey.isEmpty())) {
            return "UNKOWN_PLUGIN";
        }
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        Control ctrl = formView.getControl(ctrKey);
        String plugin = null;
        if ((ctrl instanceof IQingAnalysis)) {
            IQingAnalysis analysis = (IQingAnalysis)ctrl;
            plugin = analysis.getQingDatasourcePlugin();
        }
        if (null == plugin) {
            plugin = "UNKOWN_PLUGIN";
        }
        return plugin;
    }

    /**
     * 通过轻分析控件新建轻分析模板，控件不是轻分析控件或出现异常时返回null。
     * 
     * @param pageId
     * @param ctrlKey
     * @return
     */
    @Override
    public Object newQingAnalysisTemplate(String pageId, String ctrlKey) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(),
                    "getQingAnalysisTemplate", ctrlKey);

            Control ctrl = formView.getControl(ctrlKey);
            // A missing control also fails the instanceof test and returns null.
            if (!(ctrl instanceof IQingAnalysis))
                return null;
            IQingAnalysis qingA = (IQingAnalysis) ctrl;
            return qingA.newTemplate(pageId);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public Object getQingColumnsOfObject(String pageId, String key) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), "getQingColumnsOfObject",
                    key);
            if (StringUtils.isBlank(key)) {
                IFormController srv = (IFormController) formView.getService(IFormController.class);
                try {
                    return invokeMethod(formView, srv, "getQingColumns", new Object[0]);
                } finally {
                    srv.destory();
                }
            } else {
                Control ctrl = formView.getControl(key);
                if ((ctrl instanceof IQingAnalysis)) {
                    IQingAnalysis qingA = (IQingAnalysis) ctrl;
                    QingMeta meta = qingA.getQingColumns(pageId);
                    return meta != null ? meta : SerializationUtils.toJsonString("QingMeta is null at Control " + key);
                }
                return SerializationUtils.toJsonString(CONTROL_WITH_KEY + key + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
            }
        } catch (Exception e) {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, "getQingColumns", e, ""));
            log.error(e);
            return errStr;
        }
    }

    /**
     * JSON wrapper of getQingDataOfObject for callers that need a string.
     */
    public String getQingData(String pageId, String key, int startRow, int limit) {
        return SerializationUtils.toJsonString(getQingDataOfObject(pageId, key, startRow, limit));
    }
    /**
     * JSON wrapper of getQingColumnsOfObject.
     */
    public String getQingColumns(String pageId, String key) {
        return SerializationUtils.toJsonString(getQingColumnsOfObject(pageId, key));
    }

    @Override
    public String isFilterChanged(String pageId) {
        String formId = "";
        String appId = "";
        try {
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            IFormController srv = (IFormController) formView.getService(IFormController.class);
            formId = formView.getFormShowParameter().getFormId();
            appId = formView.getFormShowParameter().getFormConfig().getAppId();
            setOperationContext(appId, formId, formView.getFormShowParameter().getFormName(), IS_FILTER_CHANGED, "");
            try {
                return SerializationUtils.toJsonString(invokeMethod(formView, srv, IS_FILTER_CHANGED, new Object[0]));
            } finally {
                srv.destory();
            }
        } catch (Exception e) {
            String errStr = SerializationUtils.toJsonString(createJSONObjectException(pageId, IS_FILTER_CHANGED, e, ""));
            log.error(errStr, e);
            return errStr;
        }
    }

    @Override
    public void pushAICommand(String aitoken, String userId, String command) {
    }
    
    /**
     * Delayed release of one root page, scheduled by releaseRootPage. It runs on the timer thread,
     * so it installs a copy of the request context captured when it was scheduled. The root cache
     * is cleared only if the page is still on the delayed-clear list, so a getConfigByPageId for
     * that page in the meantime keeps it alive.
     */
    class ReleaseTask extends TimerTask
    {
        private String rootPageId;
        private RequestContext context;
        
        /**
         * The context is kept by reference and copied only when the task runs.
         */
        public ReleaseTask(RequestContext context, String rootPageId)
        {
            this.rootPageId = rootPageId;
            this.context = context; 
        }

        @Override
        public void run()
        {
            ManagedThreadFeature mt = new ManagedThreadFeature();
            try
            {
                // The managed thread scope is opened before the context is set, and ended in
                // finally even when clearing fails.
                mt.start();
                RequestContext.copyAndSet(context);
                setReleaseOpContextByPageId(rootPageId);
                // The id is removed before the cache is cleared, so a second task for the same
                // page finds nothing to do.
                if (RootPageCache.isExistDelayClearPageId(rootPageId))
                {
                    RootPageCache.removeDelayClearPageId(rootPageId);
                    RootPageCache.clearRootCahe(rootPageId);
                }
            }
            catch (Throwable e)
            {
                log.error(e);
            }
            finally
            {
                mt.end();
            }
        }
    }
    
    private void setReleaseOpContextByPageId(String pageId)
    {
        FormShowParameter fs = SessionManager.getCurrent().getFormShowParameter(pageId);
        OperationContext oc = new OperationContext();
        if (fs != null)
        {
            oc.setAppId(fs.getAppId());
            oc.setFormId(fs.getFormId());
            oc.setFormName(fs.getFormName());
        }
        oc.setOpKey(RELEASE);
        OperationContext.set(oc);
    }
    
    @Override
    public void releaseRootPage(String rootPageId, boolean byPage)
    {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "releaseRootPage")) {
            span.addTag("rootPageId", rootPageId);
            span.addTag("byPage", String.valueOf(byPage));

            if (Boolean.getBoolean("bos.formaction.releasecheck.enable") && !checkPageSessionOwner(rootPageId))
            {
                return;
            }
            logInfo(String.format("releaseRootPage, rootPageId: %s, byPage: %s", rootPageId, byPage),
                    "releaseRootPage()");
            if (byPage)
            {
                RootPageCache.clearRootChildrenCahe(rootPageId);
                RootPageCache.addDelayClearPageId(rootPageId);
                // The delay leaves time for the page to be reclaimed; getConfigByPageId removes
                // the id from the delayed list and the task then skips clearing.
                releaseRootPageTimer.schedule(new ReleaseTask(RequestContext.get(), rootPageId), 30000);
            }
            else
            {
                RootPageCache.clearRootCahe(rootPageId);
            }
        }
    }

    @Override
    public void releaseRootChildrenPage(String pageId)
    {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "releaseRootChildrenPage");)
        {
            span.addTag(PAGE_ID, pageId);
            logInfo(String.format("releaseRootChildrenPage, pageId: %s", pageId),
                    "releaseRootChildrenPage()");
            setReleaseOpContextByPageId(pageId);
            RootPageCache.clearPageCache(pageId);
        }
        catch (Exception e)
        {
            String msg = String.format(ResManager.loadKDString("清除子页面失败,pageId: %s .", "FormServiceImpl_20", BOS_MSERVICE_FORM, new Object[0]), pageId);
            LogPrintUtil.printExceptionMessage(e, msg);
        }
    }
    
    @Override
    public String getThemeCSS(String themeNum)
    {
        return UserServiceHelper.getThemeCSS(themeNum);
    }
    
    private static Object invokeMethod(IFormView formView, Object object, String methodName, Object[] args) throws Exception
    {
        String serviceName = object.getClass().getName() + '.' + methodName + '@' + formView.getFormShowParameter().getFormId();
        try (Auditable audit = Audit.audit(FUNCTION_AUDIT_NAME + "," + SERVICE_AUDIT_PREFIX_NAME + serviceName, new Object[]{serviceName, args}))
        {
            return MethodUtils.invokeMethod(object, methodName, args);
        }
    }
    
    @Override
    public Map<String, Object> createConfig(FormShowParameter formParameter) {
        Map<String, Object> ret = FormConfigFactory.createConfigInCurrentAppService(formParameter);
        
        Boolean saas = SystemParamServiceImpl.checkIsPrivateCloud(RequestContext.get().getAccountId());
        ret.put("saas", saas);
        ret.put("userId", RequestContext.get().getUserId());
        ret.put("cloudUserId", RequestContext.get().getUid());
        
        ret.put("yzjUrl", SystemParamServiceImpl.getYzjUrl(RequestContext.get().getAccountId()));
        ret.put("appImageUrl", formParameter.getCustomParam("appImageUrl"));
        
        if ("bos_devpn_businessobj".equals(ret.get("formId")) || "ide_formdesigner".equals(ret.get("formId")))
        {
            // 从开发平台应用参数中读取字段创建方式
            AppParam param = new AppParam();
            param.setAppId("83bfebc800003dac");
            long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
            param.setOrgId(rootOrgId);
            param.setViewType("15");
            Map<String, Object> devParam = SystemParamServiceHelper.loadAppParameterFromCache(param);
            ret.put("kdesignerRefType", devParam.get("fieldcreateway"));
        }
        if ("bos_modelasset_designer".equals(ret.get("formId"))) {
            ret.put("showTrayMenu", Boolean.valueOf(false));
        }
        
        sendJsPluginVersion(ret, formParameter);
        // 多语言包版本
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Long metaLangVer = inteService.getLastestMultiLangPackageInstallTime();
        
        Long metaLangVerLong = MetadataResourceFactory.getServiceLoadTime();
        
        String version = (String) ret.get("version");
        
        // The two numbers are concatenated as text without a separator. For example, version "5",
        // language zh_CN, 100 and 200 give "5.zh_CN.100200"; a null timestamp appears as "null".
        if (version != null) {
            ret.put("version", version + "." + RequestContext.get().getLang().name() + "."
                   + metaLangVer + metaLangVerLong);
        }
        return ret;
    }
    
    /**
     * Adds "jsVersion" built from the modify dates of the form's enabled JS plugin scripts: the
     * hash code of all times in milliseconds joined with dots, then the latest date formatted to
     * the millisecond. For example, times 1000 and 2000 give the hash of "1000.2000." plus the
     * later date. Scripts are read in scriptIds order, so the order changes the hash. A failed
     * load only logs and adds no version.
     */
    private void sendJsPluginVersion(Map<String, Object> ret,FormShowParameter showParameter) {
        List<String> scriptIds  = getFormJsScriptIds(showParameter);
        QFilter[] qFilters = {new QFilter("id", "in", scriptIds)};
        Map<Object, DynamicObject> scriptObjMap = null;
        try {
            scriptObjMap = BusinessDataReader.loadFromCache("ide_pluginscript", "modifydate", qFilters);
        } catch (Exception e) {
            log.error("formservice sendJsVersion getScript error,fomrId:{},scriptId:{}"
                    , new Object[]{showParameter.getFormId(), scriptIds, e});
        }
        if (scriptObjMap != null && ! scriptObjMap.isEmpty()) {
            StringBuilder jsVersionBuilder = new StringBuilder();
            // 获取最后修改时间
            Date theLastTime = null;
            for (String scriptId : scriptIds) {
                DynamicObject script = scriptObjMap.get(scriptId);
                if (script != null) {
                    if (script.getDate("modifydate") != null) {
                        Date modifydate= script.getDate("modifydate");
                        jsVersionBuilder.append(modifydate.getTime()).append(".");
                        if (theLastTime != null) {
                            theLastTime = theLastTime.before(modifydate) ? modifydate : theLastTime;
                        } else {
                            theLastTime = modifydate;
                        }
                    }
                }
            }
            // 构造版本号
            if (jsVersionBuilder.length() != 0 && theLastTime != null) {
                int jsVerHashCode = jsVersionBuilder.toString().hashCode();                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                String jsVersion = jsVerHashCode + "." + sdf.format(theLastTime);                
                ret.put("jsVersion", jsVersion);
            }
        }
    }
    
    /**
     * Collects the ids of enabled JS plugins from the form config. Only when that yields none does
     * it read the runtime root control of the form. A failed metadata read is logged and gives an
     * empty list.
     */
    private List<String> getFormJsScriptIds(FormShowParameter showParameter) {
        List<String> scriptIds = new ArrayList<>(8);
        FormConfig formConfig = showParameter.getFormConfig();
        // 先从表单配置中获取启用的js插件
        if (formConfig != null && formConfig.getJsPlugins() != null && !formConfig.getJsPlugins().isEmpty()) {
            formConfig.getJsPlugins().forEach(plugin -> {
                if (plugin.isEnabled()) {
                    scriptIds.add(plugin.getFpk());
                }
            });
        }
        if (scriptIds.isEmpty()) {
            // 再从运行时元数据的根控件中获取
            FormRoot formRoot = null;
            try {
                formRoot = FormMetadataCache.getRootControl(showParameter.getFormId());
            } catch (Exception e) {
                log.error("formservice sendJsVersion getRuntime meta error,formId:{}", showParameter.getFormId(), e);
            }
            if (formRoot != null ) {
                List<Plugin> jsPlugins = formRoot.getJsPlugins();
                if (jsPlugins != null && ! jsPlugins.isEmpty()) {
                    for (Plugin jsPlugin : jsPlugins) {
                        if (jsPlugin.isEnabled()) {
                            scriptIds.add(jsPlugin.getFpk());
                        }
                    }
                }
            }
        }
        return scriptIds;
    }
    
    @Override
    public List<Object> postChildFormStates(String pageId, List<Map<String, Object>> postDatas) {
        IFormView childForm =  SessionManager.getCurrent().getView(pageId);
        if (childForm != null) {
            IFormController controller = (IFormController) childForm.getService(IFormController.class);
            controller.postData(postDatas);
            childForm.getModel().updateCache();
            return childForm.getActionResult();
        }
        else return new ArrayList<Object>(0);
    }
    
    @Override
    public List<Object> invokeOperation(String pageId, String operation) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            view.invokeOperation(operation);
            return view.getActionResult();
        }
        else throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }
    
    /**
     * 执行操作并返回序列化后的操作结果
     * @param pageId
     * @param operation
     * @return String
     */
    @Deprecated
    public String invokeResultOperation(String pageId, String operation) {
        // Returns the OperationResult serialized with complex properties, instead of the client
        // actions.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            OperationResult operationResult = view.invokeOperation(operation);
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            return DataEntitySerializer.serializerToString(operationResult, option);
        }
        else throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }

    /**
     * Same as the three-argument overload without variables.
     */
    @Override
    public Map<String, Object> invokeOperationFromService(String pageId, String operation) {
        return invokeOperationFromService(pageId, operation, null);
    }

    @Override
    public Map<String, Object> invokeOperationFromService(String pageId, String operation, Map<String, String> variables) {
        // Each variable is copied into the OperateOption passed to the operation.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            OperateOption operationOption = OperateOption.create();
            if (variables != null && variables.size() > 0) {
                Set<Map.Entry<String, String>> entrySet = variables.entrySet();
                for(Map.Entry<String, String> entry : entrySet) {
                    operationOption.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
            // 页面未加载完成时（关闭操作除外）记录并发请求日志
            if (StringUtils.isBlank(view.getPageCache().get("bos_open_done")) && !"close".equals(operation)) {
                String msg = ResManager.loadKDString("页面未加载完成，请等待。","FormServiceImpl_15",BOS_MSERVICE_FORM, new Object[0]);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                logInfo(String.format("Concurrent requests: The page has not completed loading.%s,%s",
                        operation,
                        operationOption),
                        "invokeOperationFromService()");
            }
            OperationResult operationResult = view.invokeOperation(operation, operationOption);
            return getOperationResultMap(view, operationResult);
        }
        else throw new RuntimeException(pageId + FORM_VIEW_NOT_FIND);
    }

    @NotNull
    private static Map<String, Object> getOperationResultMap(IFormView view, OperationResult operationResult) {
        Map<String, Object> ret = new HashMap<>();
        String resultStr = "";
        if (operationResult != null) {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            resultStr = DataEntitySerializer.serializerToString(operationResult, option);
        }
        if (view != null) {
            ret.put("actionResult", view.getActionResult());
        }
        else {
            ret.put("actionResult", "[]");
        }
        ret.put("operationResult", resultStr);
        return ret;
    }
    
    @Override
    public String createPage(String qingShowParameterString){
        QingCachedFormParameter qingCachedParameter = QingCachedFormParameter.deSerialize(qingShowParameterString);
        DB.beginThreadRead("qing");
        FormShowParameter listShowParameter = qingCachedParameter.createFormShowParameter();
        Map<String, Object> items = FormConfigFactory.createConfig(listShowParameter);
        if (items.get(CANCEL) != null)
        {
            log.warn(items.toString());
            DB.endThreadReadWrite();
            throw new KDException(BosErrorCode.methodInvocation, new Object[]{items.get(CANCEL_MESSAGE)});
        }
        // createConfig registered the new view under this id, so it can be fetched from the
        // session right away.
        String pageId = (String) items.get(PAGE_ID);
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = (IFormController) formView.getService(IFormController.class);
        try {
            if(StringUtils.isBlank(qingCachedParameter.getControlKey())){
               invokeMethod(formView, srv, "restoreQingQueryFilterParameter", new Object[]{qingCachedParameter});
               srv.loadData();
            }else{
               Control ctrl = formView.getControl(qingCachedParameter.getControlKey());
               if ((ctrl instanceof IQingAnalysis)) {
                   IQingAnalysis qingA = (IQingAnalysis)ctrl;
                   qingA.setFilterParameter(qingCachedParameter.getSerializedFilterString());
                   srv.loadData();
               }
               else
               {
                   throw new KDException(BosErrorCode.beanNotOfRequiredType,  new Object[]{SerializationUtils.toJsonString(CONTROL_WITH_KEY +qingCachedParameter.getControlKey() + IS_NOT_INSTANCEOF_IQING_ANALYSIS)});
               }
                
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDException(e,BosErrorCode.methodInvocation, new Object[]{e});
            
        }finally
        {
            srv.destory();
            DB.endThreadReadWrite();
        }
        return pageId;
    }
    
    
    @Override
    public String getQingQueryFilterParameter(String pageId,String controlKey) {
        
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = (IFormController) formView.getService(IFormController.class);
        try{
            if(StringUtils.isBlank(controlKey)){
                Object returnValue = invokeMethod(formView, srv, "getQingQueryFilterParameter", new Object[0]);
                if (returnValue != null)
                {
                    return returnValue.toString();
                }
                return "";
            }else{
                Control ctrl = formView.getControl(controlKey);
                if ((ctrl instanceof IQingAnalysis))
                {
                    QingCachedFormParameter qingCachedFormParameter = formView.getFormShowParameter().createQingCachedFormParameter();
                    IQingAnalysis qingA = (IQingAnalysis) ctrl;
                    qingCachedFormParameter.setSerializedFilterString(qingA.getFilterParameter());
                    qingCachedFormParameter.setControlKey(controlKey);
                    return qingCachedFormParameter.serialize();
                }
                else
                {
                    return SerializationUtils.toJsonString(CONTROL_WITH_KEY + controlKey + IS_NOT_INSTANCEOF_IQING_ANALYSIS);
                }
            }
        }catch(Exception e){
            log.error(e.getMessage()+",controlKey:"+controlKey,e);
            throw new KDException(e,BosErrorCode.methodInvocation, new Object[]{e});
        }finally
        {
            srv.destory();
        }
    }
    
    @Override
    public Object getListViewFilterParameter(String pageId) {
        
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = (IFormController) formView.getService(IFormController.class);
        try{
            Object returnValue = invokeMethod(formView, srv, "getListViewFilterParameter", new Object[0]);
            if (returnValue == null) {
                return "";
            }
            return returnValue;
        }catch(Exception e){
            throw new KDException(e,BosErrorCode.methodInvocation, new Object[]{e});
        }finally
        {
            srv.destory();
        }
    }
    
    @Override
    public Object getQingQueryContext(String pageId) {

        IFormView formView = SessionManager.getCurrent().getView(pageId);
        IFormController srv = (IFormController) formView.getService(IFormController.class);
        try{
            Object returnValue = invokeMethod(formView, srv, "getQingQueryContext", new Object[0]);
            if (returnValue == null) {
                return "";
            }
            return returnValue;
        }catch(Exception e){
            throw new KDException(e,BosErrorCode.methodInvocation, new Object[]{e});
        }finally
        {
            srv.destory();
        }
    }
    @Override
    public String getCustomCtlVersion(String schemaId){
        QFilter filter = new QFilter("schemaid", "=", schemaId);
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("ide_controlschema", "version", new QFilter[]{filter});
        if (data != null) {
            return data.getString("version");
        }
        return "";
    }

    @Override
    public List<Map<String, Object>> getAttachmentUrlsByPkId(String pkId) {
        if (StringUtils.isEmpty(pkId)) {
            return Collections.EMPTY_LIST;
        }
        IAttachmentModelProxy attachmentProxyService = ServiceFactory.getService(IAttachmentModelProxy.class);
        return attachmentProxyService.getAttachments("ide_controlschema", pkId, "attachmentpanelap");
    }

    @Override
    public boolean checkGuestAccess(String formId)
    {
        if ("-1".equalsIgnoreCase(RequestContext.get().getUserId()))
        {
            if(isGuestWhiteList(formId))
            {
                return true;
            }
            try {
                String entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
                PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
                if (permControlType != null && permControlType.isAnonymousUserControl()) {
                    return true;
                } else {
                    return false;
                }
            } catch (KDBizException e) {
                log.info(e.getMessage(), e);
                return false;
            }catch (Exception e){
                log.error(e);
                return false;
            }

        }
        return false;
    }


    @Override
    public boolean checkPageId(String pageId)
    {
        Object userId = SessionManager.getCurrent().getPageOwnerUserId(pageId);
        String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
        return userId == null || userId.equals(currUserId);
    }

    /**
     * Looks first in the static whitelist, then in the tenant's comma-separated
     * "security.meta.guestwhitelist" property. Entries are compared exactly, so "a, b" contains "
     * b" and not "b".
     */
    private boolean isGuestWhiteList(String formId) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "isGuestWhiteList")) {
            if (span.isRealtime()) {
                span.addTag("formId", formId);
            }
            for (String form : guestFormWhiteList ) {
                if(form.equals(formId)){
                    return true;
                }
            }
            String tenantId = RequestContext.get().getTenantId();
            String guestForms = SystemPropertyUtils.getProptyByTenant("security.meta.guestwhitelist", tenantId);
            if (span.isRealtime()) {
                span.addTag("tenantId", tenantId);
                span.addTag("guestForms", guestForms);
            }
            if(StringUtils.isNotBlank(guestForms)){
                String guestFormArray[] = guestForms.split(",");
                for (String form : guestFormArray ) {
                    if(form.equals(formId)){
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * 检查页面是否属于当前会话
     * @param pageId
     * @return
     *      true ： 校验通过，合法的访问
     *      false ： 校验失败，非法的访问
     */
    private boolean checkPageSessionOwner(String pageId)
    {
        // A page not found in the session passes. Only a found page whose session id differs from
        // the current global session fails.
        SessionManager sm = SessionManager.getCurrent();
        IFormView formView = sm.getViewNoPlugin(pageId);
        if (formView != null)
        {
            String sessionId = formView.getFormShowParameter().getSessionId();
            if (!(RequestContext.get().getGlobalSessionId().equals(sessionId)))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 构造显示错误信息的前端指令，返回其json串
     * @param errorType
     * @param msg
     */
    private String showConfigErrMsg(String errorType, String msg)
    {
        // The result has the shape
        // [{"a":"showErrMsg","p":[{"type":1,"errorTitle":...,"errorInfo":msg,"errorType":errorType}]}].
        Map<String, Object> clientPageAction = new HashMap<>();
        Map<String, Object> clientActionParas = new HashMap<>();
        List<Object> paras = new ArrayList<>();
        clientPageAction.put("p", paras);
        clientPageAction.put("a", "showErrMsg");
        clientActionParas.put("type", 1);
        clientActionParas.put("errorTitle", ResManager.loadKDString("加载失败", "FormServiceImpl_9", BOS_MSERVICE_FORM, new Object[0]));
        clientActionParas.put("errorInfo", msg);
        clientActionParas.put("errorType", errorType);
        paras.add(clientActionParas);
        List<Object> acts = new ArrayList<>();
        acts.add(clientPageAction);
        return SerializationUtils.toJsonString(acts);
    }
    
    private void addCsrfTokenAction(String csrfToken, List<Object> actionResult)
    {
        if (StringUtils.isNotBlank(csrfToken))
        {
            Map<String, Object> csrfMap = new HashMap<>();
            csrfMap.put("p", csrfToken);
            csrfMap.put("a", "setCsrf");
            actionResult.add(0, csrfMap);
        }
    }
    
    private boolean isWebAction(Map<String, Object> actionParams)
    {
        Object isWeb = actionParams.get("web");
        return isWeb != null && (Boolean) isWeb;
    }
    
    //保存校验权限用的appId
    private void setCheckRightAppIdByParentPageId(Map<String, Object> params) {
        // Runs only when none of appId, appid, app or checkRightAppId is given and a parent page
        // id is present. The parent view's app id then becomes checkRightAppId. A true
        // isNeedCheckPermAppIdsByFormNum flag is removed only in that case.
        String parentPageId = params.get("parentPageId") == null ? "" : (String)params.get("parentPageId");
        if (StringUtils.isBlank(params.get("appId")) && StringUtils.isBlank(params.get("appid")) && StringUtils.isBlank(params.get("app"))
                && StringUtils.isBlank(params.get("checkRightAppId")) && StringUtils.isNotBlank(parentPageId)) {
            IFormView parentView = SessionManager.getCurrent().getView(parentPageId);
            if (parentView != null && parentView.getFormShowParameter() != null && StringUtils.isNotBlank(parentView.getFormShowParameter().getAppId())) {
                params.put("checkRightAppId", parentView.getFormShowParameter().getAppId());
                Object isNeedCheckPermAppIdsByFormNum = params.get("isNeedCheckPermAppIdsByFormNum");
                if (isNeedCheckPermAppIdsByFormNum != null && Boolean.parseBoolean(isNeedCheckPermAppIdsByFormNum.toString())) {
                    params.remove("isNeedCheckPermAppIdsByFormNum");
                }
            }
        }
    }
    
    private void logInfo(String content, String method)
    {
        // Prefixes the method label, e.g. "method getAppId(): formid:...".
        log.info(String.format("method %s: %s", method, content));
    }
    
    private void logWarn(String content, String method)
    {
        log.warn(String.format("method %s: %s", method, content));
    }
    
    /**
     * 获取列表页面选中行的json串，非列表或无选中行时返回"[]"
     * @param pageId
     * @return
     */
    @Override
    public String getListSelectedRows(String pageId)
    {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view instanceof AbstractListView)
        {
            // Only list views have selected rows; other views, a missing view and an empty
            // selection all give "[]".
            ListSelectedRowCollection selectedRows = ((AbstractListView)view).getSelectedRows();
            if (!selectedRows.isEmpty())
            {
                return SerializationUtils.toJsonString(selectedRows);
            }
        }
        return "[]";
    }
    
    /**
     * Adds a "billStatus" entry for bill-like forms opened with a pkId. It returns without change
     * for lists, unknown forms, forms other than bill, base, mobilebase or mobilebill, a blank
     * pkId, non-bill entities or a blank status field. Exceptions are logged and not rethrown, so
     * getConfig continues without the entry.
     */
    private static void setBillStatus(Map<String, Object> params) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_FORM_SERVICE, "getConfig.setBillStatus");) {
            String type = (String)params.get("type");
            String formId = (String)params.get("formId");
            String pkId = (String)params.get("pkId");
            
            boolean isPcList = "list".equals(type);
            boolean isMobList = "mobilelist".equals(type);
            boolean isList = isPcList || isMobList;
            
            if (isList) {
                return;
            }
            
            if (StringUtils.isNotBlank(formId)) {
                FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
                String modelType = "";
                if (formConfig != null) {
                    modelType = formConfig.getModelType();
                } else {
                    return;
                }
                boolean isBill = "bill".equals(modelType) || "base".equals(modelType) 
                        || "mobilebase".equals(modelType) || "mobilebill".equals(modelType);
                if (isBill && StringUtils.isNotBlank(pkId)) {
                    String entityTypeId = formConfig.getEntityTypeId();
                    if (span.isRealtime()) {
                        span.addLocaleTag("entityTypeId", entityTypeId);
                    }
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
                    if (dataEntityType instanceof BillEntityType) {
                        BillOperationStatus billOperationStatus = null;
                        String statusField = ((BillEntityType) dataEntityType).getBillStatus();
                        if (!StringUtils.isBlank(statusField)) {
                            // Loads only the status field of the record, which may not exist.
                            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, entityTypeId, statusField);
                            if (data != null && data.getString(statusField) != null) {
                                String  billStatus = data.getString(statusField);
                                // "A" maps to EDIT, "B" to SUBMIT and "C" to AUDIT. Any other
                                // value leaves billOperationStatus null, so params stays
                                // unchanged.
                                switch (billStatus) {
                                    case "A":
                                        billOperationStatus = BillOperationStatus.EDIT;
                                        break;
                                    case "B":
                                        billOperationStatus = BillOperationStatus.SUBMIT;
                                        break;
                                    case "C":
                                        billOperationStatus = BillOperationStatus.AUDIT;
                                        break;
                                    default:
                                        break;
                                }
                                if (span.isRealtime()) {
                                    span.addLocaleTag("statusField", statusField);
                                    span.addLocaleTag("billStatus", billStatus);
                                }
                            }
                            if (billOperationStatus != null) {
                                params.put("billStatus", billOperationStatus);
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } catch (Exception e) {
            log.error("formService getConfig setBillStatus error", e);
        }
       
    }
    
}
