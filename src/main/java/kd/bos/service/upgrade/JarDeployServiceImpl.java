/*
 * Handles hot deployment of extension jars for a tenant and account. deployJar parses a JSON
 * request, checks tenant, accountid and opType, and dispatches to a handler that downloads zip
 * archives, extracts their jar entries, and saves, deletes, enables, disables or clears jars
 * through ExtJarApi. Handlers that target a tenant or account other than the thread's current
 * RequestContext install a fresh context for the call and restore the old one in finally. The init
 * operation broadcasts resetDeployJar to other nodes before running it locally. Failures,
 * including caught exceptions, are returned in a JSON-serialized JarDeployResult rather than
 * thrown.
 */
package kd.bos.service.upgrade;

import com.google.common.base.Splitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.util.FileCheckUtil;
import kd.bos.upgrade.ExtJarApi;

public class JarDeployServiceImpl implements JarDeployService {

    /**
     * Result that deployJar serializes to JSON. success starts as true, so only failure paths set
     * it, and error holds a localized message, a stack trace or a trace-id message.
     */
    public static class JarDeployResult implements Serializable {
        private static final long serialVersionUID = 627039829396810062L;
        boolean success = true;
        String error;
        HashMap<String, Object> data;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setError(String error) {
            this.error = error;
        }

        /**
         * Merges into the existing map instead of replacing it, creating the map on first use, so
         * repeated calls accumulate keys and later values win for duplicates.
         */
        public void setData(HashMap<String, Object> data) {
            if (this.data == null)
                this.data = new HashMap();
            this.data.putAll(data);
        }

        public boolean getSuccess() {
            return this.success;
        }

        public String getError() {
            return this.error;
        }

        public HashMap<String, Object> getData() {
            return this.data;
        }
    }


    private static final Log log = LogFactory.getLog(JarDeployServiceImpl.class);

    /**
     * Key of the tenant id in the request map parsed by deployJar and passed on to each handler.
     */
    private static final String TENANT = "tenant";

    /**
     * Key of the account id in the request map; the message built by notifyDeployJar uses the key
     * account instead.
     */
    private static final String ACCOUNTID = "accountid";

    /**
     * Publishes a map with the tenant and account ids through a simple publisher created for bos
     * and deploy_jar; the publisher is closed in finally so it is released even when publish
     * throws.
     */
    public static void notifyDeployJar(String tenantId, String accountId) {
        MessagePublisher mpb = MQFactory.get().createSimplePublisher("bos",
                "deploy_jar");
        Map<String, Object> deployInfo = new HashMap<>();
        deployInfo.put("tenant", tenantId);
        deployInfo.put("account", accountId);
        try {
            mpb.publish(deployInfo);
        } finally {
            mpb.close();
        }
    }

    /**
     * Runs ExtJarApi.reset under a context built for the given tenant and account, then restores
     * the thread's previous context, or clears it if there was none. doInitDeployJar reaches this
     * method on other nodes by class and method name through BroadcastService, so its name, static
     * form and (tenantId, accountId) parameters must stay in step with that call. Any failure is
     * logged and rethrown unchecked.
     */
    public static void resetDeployJar(String tenantId, String accountId) {
        try {
            RequestContext oldctx = RequestContext.get();
            RequestContext ctx = RequestContext.create();
            ctx.setAccountId(accountId);
            ctx.setTenantId(tenantId);
            RequestContext.set(ctx);
            try {
                ExtJarApi.reset(accountId);
            } finally {
                if (oldctx != null) {
                    RequestContext.set(oldctx);
                } else {
                    RequestContext.set(null);
                }
            }
        } catch (Exception excep) {
            log.error(excep);
            throw new RuntimeException(excep);
        }
    }

    @Override
    public String deployJar(String deployInfo) {
        JarDeployResult result = new JarDeployResult();
        String opType = "";
        try {
            // opType is captured before validation so the catch block can name the operation; if
            // parsing throws it stays "", and the short error reads " deployJar  error ".
            Map<String, Object> params = SerializationUtils.fromJsonString(deployInfo, Map.class);
            opType = (String) params.get("opType");
            String tenantId = (String) params.get(TENANT);
            String accountId = (String) params.get(ACCOUNTID);

            // Both ids must be non-blank here, because the handlers below call equals on them
            // without their own null check.
            if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(accountId)) {
                result.setError(ResManager.loadKDString("请指定合法的租户（tenant）|| 账套（accountid）",
                        "JarDeployServiceImpl_0", "bos-mservice-form"));
                result.setSuccess(false);
                return SerializationUtils.toJsonString(result);
            }
            if (StringUtils.isBlank(opType)) {
                result.setError(ResManager.loadKDString("未指定操作类型（opType）", "JarDeployServiceImpl_1", "bos-mservice-form"));
                result.setSuccess(false);
                return SerializationUtils.toJsonString(result);
            }
            // Unknown values fall to default and give a failure naming the value. deploy and
            // clearJar first validate uid and args through DmCheckUtils, with a freshly generated
            // global id that appears only in the failure message.
            switch (opType) {
                case "deploy":
                    //参数校验
                    long taskId = DB.genGlobalLongId();
                    List<Map<String, Object>> jarZips = (List<Map<String, Object>>) params.get("args");
                    String uid = (String) params.get("uid");
                    if (DmCheckUtils.checkJarParam(taskId, uid, jarZips)) {
                        doDeployJar(params);
                    } else {
                        result.setSuccess(false);
                        result.setError(String.format(ResManager.loadKDString("taskId:%1$s ,参数校验失败",
                                "JarDeployServiceImpl_5", "bos-mservice-form"),taskId));
                    }
                    break;
                case "init":
                    doInitDeployJar(params);
                    break;
                case "enable":
                    doEnableDeployJar(params);
                    break;
                case "disable":
                    doDisableDeployJar(params);
                    break;
                case "clear":
                    doClearDeployJar(params);
                    break;
                case "clearJar":
                    //参数校验
                    taskId = DB.genGlobalLongId();
                    jarZips = (List<Map<String, Object>>) params.get("args");
                    uid = (String) params.get("uid");
                    if (DmCheckUtils.checkJarParam(taskId, uid, jarZips)) {
                        doClearDeployJarByNameList(params);
                    } else {
                        result.setSuccess(false);
                        result.setError(String.format(ResManager.loadKDString("taskId:%1$s ,参数校验失败",
                                "JarDeployServiceImpl_5", "bos-mservice-form"),taskId));
                    }
                    break;
                default:
                    result.setError(String.format(ResManager.loadKDString("非法的操作类型：%s", "JarDeployServiceImpl_2", "bos-mservice-form"), opType));
                    result.setSuccess(false);
                    break;
            }

        } catch (Exception e) {
            // Whether the caller sees the full stack trace or only the trace id and operation is
            // decided by isShowStackTrace, read again on each failure.
            log.error(e);
            result.setError(isShowStackTrace() ?
                    getExceptionStackTraceMessage(e) : getNormalError(opType));
            result.setSuccess(false);
        }
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Builds the short error text; for trace id abc and opType deploy it gives "TraceId:abc\r\n
     * deployJar deploy error ". Without a RequestContext only the second part remains.
     */
    private String getNormalError(String opType) {
        RequestContext requestContext = RequestContext.get();
        String msg = "";
        if (requestContext != null) {
            msg = "TraceId:" + requestContext.getTraceId() + "\r\n";
        }
        msg = msg + (" deployJar " + opType + " error ");
        return msg;
    }

    /**
     * The system property exception_showstacktrace set to "true" wins. Otherwise the
     * showstacktrace entry of the cached public parameters decides, and an empty cache, a missing
     * entry or any failure while reading or casting it gives false.
     */
    private static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if ("true".equals(showStackTrace)) {
            return true;
        }
        try {
            Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
            if (cache.size() <= 0) {
                return false;
            } else {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace == null) {
                    return false;
                } else {
                    return(Boolean)isShowStackTrace;
                }
            }
        } catch (Throwable ex) {
            log.error("获取公共参数失败.",ex);
            return false;
        }
    }

    /**
     * Collects jars from every zip listed under args, in list order, into one list and saves them
     * with a single ExtJarApi.save call. If no zip holds a jar entry, nothing is saved.
     */
    private void doDeployJar(Map<String, Object> deployInfo)
            throws Exception {
        List<Map<String, Object>> jarZips = (List<Map<String, Object>>) deployInfo.get("args");
        String isv = (String) deployInfo.get("isv");
        String app = (String) deployInfo.get("app");

        List<Map<String, Object>> lstJarInfo = new ArrayList<>();
        for (Map<String, Object> jarZip : jarZips) {
            String url = (String) jarZip.get("url");
            List<Map<String, Object>> lstJarInfoFromZip = readJarFromZip(url, isv, app);
            lstJarInfo.addAll(lstJarInfoFromZip);
        }

        if (lstJarInfo.isEmpty()) {
            return;
        } else {
            String accountId = (String) deployInfo.get(ACCOUNTID);
            String tenantId = (String) deployInfo.get(TENANT);
            // The current context is reused when both ids match. Otherwise a fresh context for the
            // requested tenant and account is installed and the old one is restored in finally,
            // even if save throws.
            if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
                ExtJarApi.save(lstJarInfo);
            } else {
                RequestContext ctxOld = RequestContext.get();
                RequestContext ctxNew = RequestContext.create();
                ctxNew.setAccountId(accountId);
                ctxNew.setTenantId(tenantId);
                RequestContext.set(ctxNew);
                try {
                    ExtJarApi.save(lstJarInfo);
                } finally {
                    RequestContext.set(ctxOld);
                }
            }


        }
    }

    /**
     * Broadcasts first so other nodes reset too, then resets this node; if the broadcast throws,
     * the local reset does not run.
     */
    private void doInitDeployJar(Map<String, Object> deployInfo) throws Exception {
        //清理数据，通知其他节点
        String accountId = (String) deployInfo.get(ACCOUNTID);
        String tenantId = (String) deployInfo.get(TENANT);
        BroadcastService.broadcastMessage("kd.bos.service.upgrade.JarDeployServiceImpl", "resetDeployJar", new Object[]{tenantId, accountId});
        resetDeployJar(tenantId, accountId);
    }

    /**
     * Uses the same context switching as doDeployJar, applied to ExtJarApi.enableDeployJar.
     */
    private void doEnableDeployJar(Map<String, Object> deployInfo) {
        String accountId = (String) deployInfo.get(ACCOUNTID);
        String tenantId = (String) deployInfo.get(TENANT);
        if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
            ExtJarApi.enableDeployJar();
        } else {
            RequestContext ctxOld = RequestContext.get();
            RequestContext ctxNew = RequestContext.create();
            ctxNew.setAccountId(accountId);
            ctxNew.setTenantId(tenantId);
            RequestContext.set(ctxNew);
            try {
                ExtJarApi.enableDeployJar();
            } finally {
                RequestContext.set(ctxOld);
            }
        }

    }

    /**
     * Uses the same context switching as doDeployJar, applied to ExtJarApi.disableDeployJar.
     */
    private void doDisableDeployJar(Map<String, Object> deployInfo) {
        String accountId = (String) deployInfo.get(ACCOUNTID);
        String tenantId = (String) deployInfo.get(TENANT);
        if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
            ExtJarApi.disableDeployJar();
        } else {
            RequestContext ctxOld = RequestContext.get();
            RequestContext ctxNew = RequestContext.create();
            ctxNew.setAccountId(accountId);
            ctxNew.setTenantId(tenantId);
            RequestContext.set(ctxNew);
            try {
                ExtJarApi.disableDeployJar();
            } finally {
                RequestContext.set(ctxOld);
            }
        }

    }

    /**
     * Uses the same context switching as doDeployJar, applied to ExtJarApi.clear.
     */
    private void doClearDeployJar(Map<String, Object> deployInfo) {
        String accountId = (String) deployInfo.get(ACCOUNTID);
        String tenantId = (String) deployInfo.get(TENANT);
        if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
            ExtJarApi.clear();
        } else {
            RequestContext ctxOld = RequestContext.get();
            RequestContext ctxNew = RequestContext.create();
            ctxNew.setAccountId(accountId);
            ctxNew.setTenantId(tenantId);
            RequestContext.set(ctxNew);
            try {
                ExtJarApi.clear();
            } finally {
                RequestContext.set(ctxOld);
            }
        }

    }

    /**
     * Downloads and unpacks the same kind of zip list as a deploy but keeps only the entry names.
     * Each non-blank name becomes a one-element row for ExtJarApi.delete. Unlike the other
     * handlers, it runs under the caller's current RequestContext without switching to the
     * requested tenant and account.
     */
    private void doClearDeployJarByNameList(Map<String, Object> deployInfo)
            throws Exception {
        List<Map<String, Object>> jarZips = (List<Map<String, Object>>) deployInfo.get("args");
        String isv = (String) deployInfo.get("isv");
        String app = (String) deployInfo.get("app");
        List<Map<String, Object>> lstJarInfo = new ArrayList<>();
        for (Map<String, Object> jarZip : jarZips) {
            String url = (String) jarZip.get("url");
            List<Map<String, Object>> lstJarInfoFromZip = readJarFromZip(url, isv, app);
            lstJarInfo.addAll(lstJarInfoFromZip);
        }

        if (lstJarInfo.isEmpty()) {
            return;
        } else {
            List<Object[]> jarNameList = new ArrayList<>(10);
            for (Map<String, Object> jarInfo : lstJarInfo) {
                String jarName = (String) jarInfo.get("name");
                if (StringUtils.isNotBlank(jarName)) {
                    jarNameList.add(new Object[]{jarName});
                }
            }
            ExtJarApi.delete(jarNameList);
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits: 0x0A gives "a",
     * padded to "0a", and -1 gives "ff". Null or empty input yields null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * The source is the attachment file service when the url's query carries a path parameter;
     * otherwise it is an HTTP request to the url itself. The stream is opened twice because the
     * first read consumes the four signature bytes, and a second stream hands the archive from its
     * start to zip-bomb detection and ZipInputStream.
     */
    private List<Map<String, Object>> readJarFromZip(String url, String isv, String app)
            throws IOException {
        String path = getParam(url, "path");
        URL urlfile = null;
        HttpURLConnection httpUrl = null;
        List<Map<String, Object>> lstJarInfo = new ArrayList<>();
        InputStream is = null;
        try {
            if (StringUtils.isNotBlank(path)) {
                is = FileServiceFactory.getAttachmentFileService().getInputStream(path);
            } else {
                urlfile = new URL(url);
                httpUrl = (HttpURLConnection) urlfile.openConnection();
                httpUrl.connect();
                is = httpUrl.getInputStream();
            }

            // The header is compared with the two accepted signatures ignoring case, since
            // bytesToHexString emits lowercase. Any other start throws before the archive is
            // parsed.
            byte[] header = new byte[4];
            is.read(header, 0, 4);
            String headerHex = bytesToHexString(header);
            if (headerHex != null && !headerHex.equalsIgnoreCase("52617221") && !headerHex.equalsIgnoreCase("504B0304")) { //"Rar!" 或 zip 文件头
                if (httpUrl != null) {
                    httpUrl.disconnect();
                }
                throw new RuntimeException(String.format(ResManager.loadKDString("热部署文件非法异常，Url=%s", "JarDeployServiceImpl_3", "bos-mservice-form"), url));
            }

            if (httpUrl != null) {
                httpUrl.disconnect();
            }
            safeClose(is);

            if (StringUtils.isNotBlank(path)) {
                is = FileServiceFactory.getAttachmentFileService().getInputStream(path);
            } else {
                urlfile = new URL(url);
                httpUrl = (HttpURLConnection) urlfile.openConnection();
                httpUrl.connect();
                is = httpUrl.getInputStream();
                path = url;
            }

            // An unsuccessful detection aborts with its message. Otherwise the stream returned by
            // the detection result replaces is and is what ZipInputStream reads.
            FileCheckUtil.DetectionResult detectionResult = FileCheckUtil.detectNestedZipBomb(is);
            if (!detectionResult.isSuccess()) {
                throw new KDBizException(detectionResult.getMessage());
            }
            is = detectionResult.getStream();

            ZipInputStream zipIn = new ZipInputStream(is);
            ZipEntry zEntry = zipIn.getNextEntry();
            if (zEntry != null) {
                while (null != zEntry) {
                    // Directory entries are skipped. Separators are normalized to "/", so
                    // lib\a.jar on Windows becomes lib/a.jar, and any name ending in the letters
                    // jar, with or without a dot, is taken.
                    if (!zEntry.isDirectory()) { //不是文件夹
                        String fileName = zEntry.getName();
                        fileName = fileName.replace(File.separator, "/");
                        if (fileName.endsWith("jar")) {
                            // readJarContent must run before getNextEntry, since moving on leaves
                            // the current entry's remaining bytes unread. Each map keeps the
                            // normalized entry path as both name and desc.
                            byte[] jarByte = readJarContent(zipIn);
                            Map<String, Object> jarInfo = new HashMap<>();
                            jarInfo.put("name", fileName);
                            jarInfo.put("desc", fileName);
                            jarInfo.put("jar", jarByte);
                            jarInfo.put("app", app);
                            jarInfo.put("isv", isv);
                            lstJarInfo.add(jarInfo);
                        }
                    }
                    zEntry = zipIn.getNextEntry();
                }
            }
        } finally {
            // Closes the last stream assigned to is and disconnects any HTTP connection, whether
            // the loop finished or an exception was thrown.
            if (is != null) {
                safeClose(is);
            }
            if (httpUrl != null) {
                httpUrl.disconnect();
            }
        }
        return lstJarInfo;
    }

    /**
     * Close failures are only logged, so they cannot replace an exception already propagating from
     * the caller.
     */
    private static void safeClose(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Reads one byte at a time until -1, which a ZipInputStream returns at the end of the current
     * entry, so the result holds just that entry's uncompressed bytes.
     */
    private byte[] readJarContent(InputStream zipIn) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            int c = zipIn.read();
            while (c >= 0) {
                os.write(c);
                c = zipIn.read();
            }
            return os.toByteArray();
        }
    }

    private String getParam(String url, String name) {
        String params = url.substring(url.indexOf("?") + 1, url.length());
        if (url.equals(params)) {
            return null;
        }
        Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
        return split.get(name);
    }

    /**
     * Copies the connection's body to localFile in 2048-byte chunks and flushes. On IOException
     * the flag is cleared but the exception is rethrown, so a normal return is always true and
     * failure reaches callers as the exception.
     */
    private static boolean downloadStreamFileInner(File localFile,
                                                   HttpURLConnection httpUrl) throws IOException {
        boolean success = true;
        try (BufferedInputStream bis = new BufferedInputStream(httpUrl.getInputStream());
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));) {
            int len = 2048;
            byte[] b = new byte[len];
            while ((len = bis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            bos.flush();
        } catch (IOException e) {
            success = false;
            throw e;
        }
        return success;
    }

    /**
     * Renders the full stack trace as text; the catch is there because StringWriter.close declares
     * IOException.
     */
    private String getExceptionStackTraceMessage(Throwable ex) {
        try (StringWriter sw = new StringWriter()) {
            try (PrintWriter writer = new PrintWriter(sw)) {
                ex.printStackTrace(writer);
                writer.flush();
                return sw.toString();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
