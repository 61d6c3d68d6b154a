/*
 * Gates deploy steps on a uid check done by MC. checkDmParam and checkJarParam build a
 * UidCheckParam, and they return true at once when the matching switch is off; otherwise they hand
 * the parameter to checkParam. The switches come from the mc.system.profile JSON system property.
 * checkParam posts the uid plus either the DM url or the jar zip list to one of two MC endpoints
 * through MCApiUtil, retries once on a blank reply, and lets handleResult turn the JSON reply into
 * pass or fail. Both switches are static state, set at class load and refreshed by
 * configuration-change listeners.
 */
package kd.bos.service.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.entity.DBVersion;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

class DmCheckUtils {
    private static Log log = LogFactory.getLog(DmCheckUtils.class);
    private static String UPGRADE_LOGIN_API = "/api/upgradeLogin.do";
    private static String CHECK_UID_API = "/kapi/v2/mc/upgrade/checkUid";
    private static String CHECK_UID_API_JAR = "/kapi/v2/mc/upgrade/hotSwap/checkUid";
    private static final String DEPLOY_CHECK_UID_MC_TOKEN = "DEPLOY_CHECK_UID_MC_TOKEN";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String MC_SERVER_URL = "mc.server.url";
    private static final String MC_SYSTEM_PROFILE = "mc.system.profile";
    private static final String SUCCESS = "success";

    private static final int TOKEN_CACHE_TIMEOUT = 60 * 60;
    /**
     * Accepts only a lowercase g followed by exactly five digits: g00123 matches, while G00123 and
     * g1234 do not.
     */
    private static final Pattern pattern = Pattern.compile("^g\\d{5}$");
    /**
     * Passed as the timeout argument on every MCApiUtil call in checkParam.
     */
    private static int CONNECTION_TIMEOUT = 1000;
    private static int READ_TIMEOUT = 1000;
    /**
     * Stays false when the profile has no validate key; the static block sets it from the profile,
     * and its listener resets it on each change.
     */
    private static boolean enableCheckDm = false;
    private static boolean enableCheckJar = false;


    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DEPLOY_CHECK_UID_MC_TOKEN, //
                    new DistributeCacheHAPolicy());

    static {
        // Loaded once here and used for both initial flag values; the listeners reload the profile
        // themselves because this map is only a snapshot.
        Map<String, Object> configMap = loadMCProfile();
        // A missing key means off; a present value must be a JSON boolean for the Boolean cast to
        // succeed.
        enableCheckDm = configMap.get("validate") == null ? false : (Boolean) configMap.get("validate");
        // Any change to mc.system.profile rereads the whole system property instead of using
        // newValue, so the flag follows the current property content.
        ConfigurationUtil.observeChange(MC_SYSTEM_PROFILE, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue){
                Map<String,Object> configMap=loadMCProfile();
                enableCheckDm=configMap.get("validate")==null?false:(Boolean)configMap.get("validate");
            }
        });

        enableCheckJar = configMap.get("hot_swap_validate") == null ? false : (Boolean) configMap.get("hot_swap_validate");
        // A second, separate listener on the same key keeps the hot-swap switch current; each
        // listener updates only its own flag.
        ConfigurationUtil.observeChange(MC_SYSTEM_PROFILE, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue){
                Map<String,Object> configMap=loadMCProfile();
                enableCheckJar=configMap.get("hot_swap_validate")==null?false:(Boolean)configMap.get("hot_swap_validate");
            }
        });
    }

    /**
     * Parses the profile JSON from the system property. A blank property and a parse failure both
     * yield an empty map, which the static block reads as every switch off.
     */
    private static Map<String, Object> loadMCProfile(){
        try {
            String config = System.getProperty(MC_SYSTEM_PROFILE);
            if (StringUtils.isBlank(config)) {
                return new HashMap<>(0);
            }
            return SerializationUtils.fromJsonString(config, Map.class);
        } catch (Exception e) {
            log.error(String.format("loadMCProfile fail msg:%s", e.getMessage(), e));
            return new HashMap<>(0);
        }
    }

    /**
     * True only for a String that matches the pattern; null and non-String values such as numbers
     * return false.
     */
    protected static boolean checkAppGroup(Object appGroup){
        if(appGroup==null){
            return false;
        }

        if(appGroup instanceof String && pattern.matcher((String)appGroup).matches()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the current DBVersion as the version and logs the switch state to the task's deploy
     * log. It returns true without contacting MC when the hot-swap switch is off. A blank uid is
     * only logged, and the request is still sent with it.
     */
    protected static boolean checkJarParam(long taskId,final String uid, List<Map<String, Object>> jarZips) {
        String ver = DBVersion.getVer();
        UidCheckParam param = new UidCheckParam(uid, taskId, ver, UidCheckType.DeployJar);
        param.setJarZips(jarZips);
        DeployLog.info(param.getTaskId(), param.getVer(), DeployCategory.Package, String.format("beigin - check Jar param %s.", enableCheckJar));
        if (!enableCheckJar) {
            return true;
        }
        if (StringUtils.isBlank(uid)) {
            log.info(String.format(ResManager.loadKDString("taskid %s uid 为空，请检查mc的版本","DmCheckUtils_0", BOS_MSERVICE_FORM,new Object[0] ), taskId));
        }
        return checkParam(param);
    }

    /**
     * A null deployParam fails before the switch is consulted, so it returns false even when DM
     * checking is off. Otherwise the task id and full version come from deployParam, and the DM
     * url is attached for the request body.
     */
    protected static boolean checkDmParam(DeployParam deployParam,String uid){
        if(deployParam == null){
            log.info("check DM deployparam is null.");
            return false;
        }
        DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format("beigin - check DM param %s.", enableCheckDm));
        if(!enableCheckDm){return true;}
        if(StringUtils.isBlank(uid)){
            log.info(String.format(ResManager.loadKDString("taskid %s uid 为空，请检查mc的版本","DmCheckUtils_0", BOS_MSERVICE_FORM,new Object[0] ), deployParam.getTaskId()));
        }
        UidCheckParam param=new UidCheckParam(uid,deployParam.getTaskId(),deployParam.getFullVer(), UidCheckType.DeployDm);
        param.setDmUrl(deployParam.getDmUrl());
        return checkParam(param);
    }

    /**
     * Returns true only when handleResult accepts the MC reply. Any exception from the call or
     * from parsing the reply is written to the task's deploy log and becomes false.
     */
    private static boolean checkParam(UidCheckParam param){
        Map<String, String> header = new HashMap<>();
        header.put("api", "true");
        header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);
        // The body always carries uid plus one payload key: url with the jar zip list for
        // DeployJar, or dmurl for DeployDm.
        Map<String, Object> postData = new HashMap<>(1);
        String invokeApi = CHECK_UID_API;
        if (UidCheckType.DeployJar == param.getCheckType()) {
            postData.put("url", param.getJarZips());
            invokeApi = CHECK_UID_API_JAR;
        }else {
            postData.put("dmurl", param.getDmUrl());
        }
        postData.put("uid",param.getUid());
        try {
            String resultStr = MCApiUtil.callMcApiService(invokeApi, "text/json", header, postData, CONNECTION_TIMEOUT);
            // A blank reply gets one retry with the same request; a second blank reply reaches
            // handleResult and fails there.
            if (StringUtils.isBlank(resultStr)) {
                resultStr =
                        MCApiUtil.callMcApiService(invokeApi, "text/json", header, postData, CONNECTION_TIMEOUT);
            }
            return handleResult(param, resultStr);
        } catch (Exception e) {
            DeployLog.error(param.getTaskId(), param.getVer(), DeployCategory.Package,
                    String.format(ResManager.loadKDString("check %1$s param fail， msg: %2$s ","DmCheckUtils_5", BOS_MSERVICE_FORM,new Object[0]),invokeApi, e.getMessage()), e);
            return false;
        }
    }

    /**
     * An errorCode of 404 passes with only an info log. An errorCode of 0 passes or fails by the
     * boolean status field, where a missing status counts as false. Any other code fails, and so
     * does a blank reply. For example, {"errorCode":"0","status":true} returns true, while
     * {"errorCode":"500"} returns false and logs an error to the deploy log.
     */
    private static boolean handleResult(UidCheckParam param, String resultStr) {
        if(StringUtils.isNotBlank(resultStr)){
            JSONObject resp = JSONObject.parseObject(resultStr);
            String errorCode = resp.getString("errorCode");
            if ("404".equalsIgnoreCase(errorCode)) {
                log.info(
                        String.format("taskid： %s checkUid 404 msg:%s", param.getTaskId(), resp.getString("message")));
                return true;
            }
            if("0".equalsIgnoreCase(errorCode)) {
                boolean status = resp.get("status")==null ? false : (boolean)resp.get("status");
                if(!status){
                    DeployLog.error(param.getTaskId(), param.getVer(), DeployCategory.Package,
                            String.format(ResManager.loadKDString("check %1$s param 失败，请检查接口参数，MC响应: %2$s ","DmCheckUtils_2", BOS_MSERVICE_FORM,new Object[0]),param.getCheckType().name(),resp.getString("message")), new KDException("check DM param fail."));
                }
                return status;
            }else{
                DeployLog.error(param.getTaskId(), param.getVer(), DeployCategory.Package,
                        String.format(ResManager.loadKDString("check %1$s param 失败，请检查接口参数，MC响应: %2$s ","DmCheckUtils_3", BOS_MSERVICE_FORM,new Object[0]),param.getCheckType().name(),resp.getString("message")),new KDException("check param faile."));
                return false;
            }
        }else{
            DeployLog.error(param.getTaskId(), param.getVer(), DeployCategory.Package,
                    String.format(ResManager.loadKDString("check %1$s param MC响应: %2$s ","DmCheckUtils_4", BOS_MSERVICE_FORM,new Object[0]),param.getCheckType().name(),resultStr), new KDException("check param fail MC response is null."));
        }
        return false;
    }

    /**
     * Selects the endpoint and the payload key in checkParam; DeployDm is the fallback wherever a
     * type is null.
     */
    enum UidCheckType{
        DeployDm, DeployJar
    }

    /**
     * Carries one check request from the check methods to checkParam and handleResult; its getters
     * substitute defaults so those callers need no null checks.
     */
    static class UidCheckParam{
        private long taskId;
        private String ver;
        private String dmUrl;
        private String uid;
        private List<Map<String, Object>> jarZips;

        private UidCheckType checkType;

        public UidCheckParam() {
        }

        public UidCheckParam(String uid,long taskId, String ver, UidCheckType checkType){
            this.uid = uid;
            this.taskId = taskId;
            this.ver = ver;
            if (checkType == null) {
                this.checkType = UidCheckType.DeployDm;
            }else{
                this.checkType = checkType;
            }
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getDmUrl() {
            return dmUrl;
        }

        public void setDmUrl(String dmUrl) {
            this.dmUrl = dmUrl;
        }

        /**
         * A null list becomes an empty list, so the url entry in the request body is never null.
         */
        public List<Map<String, Object>> getJarZips() {
            if (this.jarZips == null) {
                return new ArrayList<>(0);
            }
            return this.jarZips;
        }

        public void setJarZips(List<Map<String, Object>> jarZips) {
            this.jarZips = jarZips;
        }

        /**
         * Falls back to DeployDm because the setter can store null.
         */
        public UidCheckType getCheckType() {
            if (this.checkType == null) {
                return UidCheckType.DeployDm;
            }
            return this.checkType;
        }

        public void setCheckType(UidCheckType checkType) {
            this.checkType = checkType;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
