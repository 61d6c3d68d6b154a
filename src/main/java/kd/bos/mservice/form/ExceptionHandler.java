/*
 * Turns a thrown exception into a client page action map, with "a" holding the action name and "p"
 * holding a one-element list of parameters, and reports it to the audit and behaviour collectors.
 * loadData first unwraps reflection wrappers and redundant causes, then picks a notification, a
 * rule message or an error dialog by exception type and error code. Error dialogs get a title and
 * an info text with the key, trace id, time and, when enabled, a stack trace capped at
 * printMaxSize characters by a size-limited PrintWriter. reportException always runs last and
 * reads the errorTitle and errorInfo entries that SetExceptionErrorInfo wrote.
 */
package kd.bos.mservice.form;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.audit.exception.report.AuditReports;
import kd.bos.capacity.limiter.CapacityErrorCode;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.rule.BRErrorCode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.form.MessageTypes;
import kd.bos.form.log.IFormBehaviorReporter;
import kd.bos.form.log.LogObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;
import kd.bos.param.ParameterReader;

import org.jetbrains.annotations.NotNull;

public class ExceptionHandler {
    private static final Log log = LogFactory.getLog(ExceptionHandler.class);
    /**
     * Character cap (204800) for messages and stack text; longer text is cut to this length and
     * followed by "...".
     */
    private static final int printMaxSize = 204800;

    /**
     * Public entry point; key is written into the error info text as its "Key:" line.
     */
    public static Map<String, Object> HandlerErr(Throwable ex, String key) {
        return loadData(ex, key);
    }

    private static ThreadLocal<String> formName = new ThreadLocal<>();

    public static void setFormName(String name) {
        formName.set(name);
    }

    public static void LoggerErr(RuntimeException Ex) {
    }

    /**
     * ClientActionParas is the single map placed in the "p" list, so entries put into it after it
     * is added still appear in the returned action.
     */
    private static Map<String, Object> loadData(Throwable Ex, String key) {
        Map<String, Object> ClientPageAction = null;
        Map<String, Object> ClientActionParas = null;

        // Reflection may wrap the real failure in InvocationTargetException, possibly more than
        // once, so this unwraps until a non-wrapper remains.
        while (Ex instanceof InvocationTargetException) {
            Ex = ((InvocationTargetException) Ex).getTargetException();
        }

        // 当message为空，或message与cause的message一样时，取cause作为异常
        while ((Ex.getCause() != null)) {
            // Example: a RuntimeException whose message equals its cause's message is replaced by
            // the cause. A null message always descends, and the loop stops at the first differing
            // message or at a throwable with no cause.
            String msg = Ex.getMessage();
            if (msg == null) {
                Ex = Ex.getCause();
                continue;
            }
            String superMsg = Ex.getCause().getMessage();
            if (msg.equals(superMsg) == false) {
                // cause message与message不同，可以退出
                break;
            }
            Ex = Ex.getCause();
        }


        // 业务异常
        if (Ex instanceof KDBizException) {
            // Business exceptions become a type-1 notification holding the capped message;
            // errorTitle and errorInfo are never set in this branch, so reportException receives
            // nulls for them.
            KDException KDEx = (KDException) Ex;
            ClientPageAction = new HashMap<>();
            List<Object> paras = new ArrayList<>();
            ClientPageAction.put("p", paras);
            ClientActionParas = new HashMap<>();
            // Default action for business exceptions; it is overwritten below for rule errors.
            ClientPageAction.put("a", "ShowNotificationMsg");


            ClientActionParas.put("type", 1);

            ClientActionParas.put("content", getSafeErrorMessage(KDEx.getMessage()));
            paras.add(ClientActionParas);


            // Rule-engine error codes switch to showMessage with a localized title and the message
            // as detail; the type and content entries already put stay in the map.
            if (BRErrorCode.isBRErrorCode(((KDBizException) Ex).getErrorCode())) {
                ClientPageAction.put("a", "showMessage");
                ClientActionParas.put("msg", ResManager.loadKDString("规则执行出错", "ExceptionHandler_04", "bos-mservice-form", new Object[0]));
                ClientActionParas.put("detail", getSafeErrorMessage(KDEx.getMessage()));
                ClientActionParas.put("messageType", MessageTypes.Business);
            }
        }
        else if (Ex instanceof KDException) {
            // For other KDExceptions the error code chooses the action, and error info is always
            // filled in, so a notification here also carries errorTitle and errorInfo.
            KDException KDEx = (KDException) Ex;
            ClientPageAction = new HashMap<>();
            List<Object> paras = new ArrayList<>();
            ClientPageAction.put("p", paras);
            ClientActionParas = new HashMap<>();
            setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
            SetExceptionErrorInfo(Ex, key, ClientActionParas);
            paras.add(ClientActionParas);
        }
        //剥离runtime异常或数据库异常，取到内部的KDException
        else if (Ex instanceof RuntimeException || Ex instanceof SQLException) {
            // 可以获取到两个层次的KDException异常
            if (Ex.getCause() instanceof KDException) {
                // The wrapped KDException one level down decides the action, but the outer
                // exception is the one whose message and stack are recorded.
                KDException KDEx = (KDException) Ex.getCause();
                ClientPageAction = new HashMap<>();
                List<Object> paras = new ArrayList<>();
                ClientPageAction.put("p", paras);
                ClientActionParas = new HashMap<>();
                setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
                SetExceptionErrorInfo(Ex, key, ClientActionParas);
                paras.add(ClientActionParas);
            } else if ((Ex instanceof SQLException && (Ex.getCause() instanceof SQLException))
                    && (Ex.getCause().getCause() instanceof KDException)) {
                // Two-level case, checked only for SQLException: a SQLException caused by a
                // SQLException that is caused by a KDException.
                KDException KDEx = (KDException) (Ex.getCause().getCause());
                ClientPageAction = new HashMap<>();
                List<Object> paras = new ArrayList<>();
                ClientPageAction.put("p", paras);
                ClientActionParas = new HashMap<>();
                setErrorShowNotiMsgOrErrMes(KDEx, ClientPageAction, ClientActionParas, log);
                SetExceptionErrorInfo(Ex, key, ClientActionParas);
                paras.add(ClientActionParas);
            } else {
                // Runtime or SQL failures with no KDException in these positions fall back to the
                // generic error dialog.
                ClientPageAction = new HashMap<>();
                List<Object> paras = new ArrayList<>();
                ClientPageAction.put("p", paras);
                ClientActionParas = new HashMap<>();
                ClientPageAction.put("a", "showErrMsg");
                SetExceptionErrorInfo(Ex, key, ClientActionParas);
                paras.add(ClientActionParas);
            }
        }

        //原生异常，走到这里
        else {
            // Checked exceptions and Errors that are not SQLExceptions take the same generic
            // dialog path.
            ClientPageAction = new HashMap<>();
            List<Object> paras = new ArrayList<>();
            ClientPageAction.put("p", paras);
            ClientActionParas = new HashMap<>();
            ClientPageAction.put("a", "showErrMsg");
            SetExceptionErrorInfo(Ex, key, ClientActionParas);
            paras.add(ClientActionParas);
        }
        // Reporting uses the unwrapped exception, not the one originally passed in.
        reportException(Ex, ClientActionParas);
        return ClientPageAction;
    }

    /**
     * Null becomes an empty string. For example, a 300000-character message returns its first
     * 204800 characters plus "...".
     */
    private static String getSafeErrorMessage(String message) {
        String result = message == null ? "" : message;
        if (message != null && message.length() > printMaxSize) {
            result = message.substring(0, printMaxSize) + "...";
        }
        return result;
    }

    /**
     * Applies the same cap to a StringBuffer; a null buffer yields an empty string.
     */
    private static String getSafeErrorMessage(StringBuffer buffer) {
        String message = "";
        if (buffer != null) {
            if (buffer.length() > printMaxSize) {
                message = buffer.substring(0, printMaxSize) + "...";
            } else {
                message = buffer.toString();
            }
        }
        return message;
    }


    /**
     * Chooses the action from the exception's error code. Sharding, privacy, operate-key and
     * capacity codes show a type-1 notification and are logged at error level. Any other code, or
     * no code, falls back to showErrMsg without logging here.
     */
    private static void setErrorShowNotiMsgOrErrMes(KDException kdEx, Map<String, Object> clientPageAction, Map<String, Object> clientActionParas, Log log) {
        ErrorCode errorCode = kdEx.getErrorCode();

        if (errorCode != null) {
            String message = errorCode.getMessage();
            // For these two XDB codes the content is fixed localized text, not the exception
            // message.
            if (errorCode.equals(XDBErrorCode.xdbSqlRWTimeOut)) {
                clientPageAction.put("a", "ShowNotificationMsg");
                clientActionParas.put("type", 1);

                clientActionParas.put("content", ResManager.loadKDString("正在进行水平分表分库操作，表单读写已被锁定，请等待水平分表分库完成。", "ExceptionHandler_3", "bos-mservice-form", new Object[0]));
                log.error(message, kdEx);
            } else if (XDBErrorCode.xdbMultiDBWrited.equals(errorCode)) {
                clientPageAction.put("a", "ShowNotificationMsg");
                clientActionParas.put("type", 1);

                clientActionParas.put("content", ResManager.loadKDString("操作失败，当前操作在事务中跨库写入数据，详情请查看日志。", "ExceptionHandler_4", "bos-mservice-form", new Object[0]));
                log.error(message, kdEx);
            } else if (errorCode.equals(XDBErrorCode.xdbDeleteShardingColumn) || errorCode.equals(XDBErrorCode.xdbUpdateShardingColumn)
                    || errorCode.equals(XDBErrorCode.xdbRenameTable) || errorCode.equals(XDBErrorCode.xdbDeleteShardingTable)
                    || "bos.orm.read.dataNotExist".equals(errorCode.getCode())) {
                // These codes show the error code's own message, while the privacy and capacity
                // branches below show the exception's message.
                clientPageAction.put("a", "ShowNotificationMsg");
                clientActionParas.put("type", 1);
                clientActionParas.put("content", getSafeErrorMessage(message));
                log.error(message, kdEx);
            } else if (PrivacyDataConstant.WARNCODE.equals(errorCode) || BosErrorCode.operateKeyNotValid.equals(errorCode)) {
                clientPageAction.put("a", "ShowNotificationMsg");
                clientActionParas.put("type", 1);
                clientActionParas.put("content", getSafeErrorMessage(kdEx.getMessage()));
                log.error(message, kdEx);
            } else if (CapacityErrorCode.overCapacity.equals(errorCode)) {
                clientPageAction.put("a", "ShowNotificationMsg");
                clientActionParas.put("type", 1);
                clientActionParas.put("content", getSafeErrorMessage(kdEx.getMessage()));
                log.error(message, kdEx);
            } else {
                clientPageAction.put("a", "showErrMsg");
            }
        } else {
            clientPageAction.put("a", "showErrMsg");
        }
    }

    /**
     * Returns an empty string when there is no request context or the current account cannot be
     * found.
     */
    private static String getAccountName() {
        RequestContext ctx = RequestContext.get();
        Account account = ctx != null ? AccountUtils.getAccountById(ctx.getAccountId()) : null;
        if (account != null) {
            return account.getAccountName();
        }
        return "";
    }

    /**
     * 上报异常信息
     */
    private static void reportException(Throwable ex, Map<String, Object> ClientActionParas) {
        ReportObject reportObject = new ReportObject();
        reportObject.tag("acctname", getAccountName());
        reportObject.tag("errormsg", (String) ClientActionParas.get("errorTitle"));
        reportObject.tag("stack", (String) ClientActionParas.get("errorInfo"));
        reportObject.tag("ver", BOSRuntime.getVersion());

        OperationContext oc = OperationContext.get();
        if (oc != null) {
            reportObject.tag("appid", oc.getAppId());
            reportObject.tag("formid", oc.getFormId());
            reportObject.tag("formname", oc.getFormName());
            reportObject.tag("opkey", oc.getOpKey());
            reportObject.tag("methodname", oc.getOpMethod());
        }
        // The audit report and the behaviour collector below receive the same title and info
        // values.
        AuditReports.report(false, reportObject);
        collectErrorAction(ex, (String) ClientActionParas.get("errorTitle"), (String) ClientActionParas.get("errorInfo"));
    }


    /**
     * 采集报错动作
     *
     * @param errTitle   错误标题
     * @param errContent 错误内容
     */
    private static void collectErrorAction(Throwable ex, String errTitle, String errContent) {

        // Any failure while collecting is logged and swallowed, so the handler still returns its
        // action map.
        try {
            LogObject logObject = new LogObject();
            logObject.add("callKey", "FormService.InterruptedException");
            logObject.add("errTitle", errTitle);
            logObject.add("errContent", errContent);
            logObject.add("throwableClassName", ex == null ? "" : ex.getClass().getName());
            // 打日志接口实现类
            IFormBehaviorReporter collector = IFormBehaviorReporter.createErrorReporter(logObject);
            // 记录日志
            collector.report();
        } catch (Exception e) {
            log.error(e);
        }

    }


    /**
     * Builds errorTitle from the capped exception message, and errorInfo from the key, trace id,
     * current time and an optional stack trace, each line ending in CRLF.
     */
    private static void SetExceptionErrorInfo(Throwable Ex, String key, Map<String, Object> ClientActionParas) {
        StringBuilder oSB = new StringBuilder();

        oSB.append("\r\nKey: ").append(key).append("\r\n");
        RequestContext ctx = RequestContext.get();
        // With no request context, the trace id prints as the text null.
        oSB.append("TraceId：").append(ctx != null ? ctx.getTraceId() : null).append("\r\n");
        oSB.append(ResManager.loadKDString("发生时间：", "ExceptionHandler_0", "bos-mservice-form", new Object[0])).append(new Date().toString()).append("\r\n");

        if (isShowStackTrace() && Ex != null) {
            oSB.append("===================================================\r\n");
            StringWriter sw = new StringWriter();
            // The limited writer stops accepting text once more than printMaxSize characters were
            // written, so a long cause chain cannot build an unbounded string.
            PrintWriter pw = new ExceptionPrintWriter(sw);
            Ex.printStackTrace(pw);
            oSB.append(ResManager.loadKDString("调用堆栈：", "ExceptionHandler_1", "bos-mservice-form", new Object[0])).append("\r\n");

            // The capped copy is appended first; the buffer is then emptied and trimmed to drop
            // its storage.
            StringBuffer buffer = sw.getBuffer();
            oSB.append(getSafeErrorMessage(buffer)).append("\r\n");
            if (buffer != null) {
                buffer.setLength(0);
                buffer.trimToSize();
            }
        }
        String msg = (Ex == null ? "" : Ex.getMessage());
        ClientActionParas.put("errorTitle", getSafeErrorMessage(msg));
        ClientActionParas.put("errorInfo", oSB.toString());
    }

    /**
     * A system property set exactly to "true" turns stack traces on. Any other value falls through
     * to the cached public parameter showstacktrace, and the default is off.
     */
    private static boolean isShowStackTrace() {

        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null) {
            if ("true".equals(showStackTrace)) {
                return true;
            }
        }

        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if (cache != null && cache.size() > 0) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return (Boolean) isShowStackTrace;
            }
        }

        return false;
    }

    /**
     * PrintWriter used only for printStackTrace: println shortens long throwable messages to
     * lineLimit characters, and write drops text after the running size passes printMaxSize.
     */
    private static class ExceptionPrintWriter extends PrintWriter {
        /**
         * Running count of characters accepted by write.
         */
        private long size = 0L;

        private int lineLimit = 5000;

        public ExceptionPrintWriter(Writer out) {
            super(out);
        }

        @Override
        public void println(Object x) {
            // printStackTrace prints each throwable header through println(Object). For example, a
            // 6000-character message prints as the class name, ": ", the first 5000 characters and
            // "...". Holding lock keeps that line and its separator together.
            if (x instanceof Throwable) {
                String msg = ((Throwable) x).getLocalizedMessage();
                if (msg != null && msg.length() > lineLimit) {
                    String s = x.getClass().getName();
                    s += ": " + msg.substring(0, lineLimit) + "...";
                    synchronized (lock) {
                        print(s);
                        println();
                    }
                } else {
                    super.println(x);
                }
            } else {
                super.println(x);
            }
        }

        @Override
        public void write(@NotNull String s) {
            // Once the count exceeds printMaxSize, every later write is discarded; each accepted
            // string is itself capped at printMaxSize.
            if (size > printMaxSize) {
                return;
            }
            String str = getSafeErrorMessage(s);
            size += str.length();
            super.write(str);
        }
    }
}
