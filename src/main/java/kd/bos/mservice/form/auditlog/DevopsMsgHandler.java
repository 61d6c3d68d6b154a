/*
 * Files a bug in a remote DMP service when a performance audit limit is exceeded. createBugs first
 * calls getAccessToken, which logs in with two posts: one for an app token, then one for an access
 * token. It then calls getModuleID to map the caller's appid to a module id. Finally it posts an
 * insert request and fills a CreateBugResult from the reply. All HTTP traffic goes through
 * doPostJson, and the connection settings come from system properties read on each call, with
 * built-in defaults.
 */
package kd.bos.mservice.form.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.config.MServiceFormProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DevopsMsgHandler implements IAuditLogHandler {

    /**
     * Timeouts are in milliseconds, read once at class load, and default to 5000 ms. The request
     * timeout limits the wait for a connection from the client's manager and, between packets, the
     * wait for the response.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = Integer.getInteger("monitor.http.connect.timeout", 5000);
    private static final int HTTP_REQUEST_TIMEOUT = Integer.getInteger("monitor.http.request.timeout", 5000);

    protected ContextParam cp;
    public DevopsMsgHandler(ContextParam cp){
        this.cp = cp;
    }

    /**
     * Read once at class load and used only when the devops.host system property is absent or
     * empty; each endpoint path is appended to the host string directly.
     */
    private static String DEFAULTDEVOPS_HOST = MServiceFormProperty.get("defaultdevops_host");

    /**
     * getModuleID appends this path to the host, then a query string that filters on modulecode.
     */
    private static final String QUERY_MODULEID = "/kapi/sys/dmp_module_org/query";
    //创建bug的openapi
    private static final String DMPBUG_URL = "/kapi/app/dmp/DmpBugApi";
    //联接dmp的路由
    private static final String TOKEN_URL = "/api/getAppToken.do";
    private static final String LOGIN_URL = "/api/login.do";

    private static Log log = LogFactory.getLog(DevopsMsgHandler.class);

    private final String WEBAPI_APPID = "AuditLog";//appid
    private final String DMP_ACCOUNTID = "201912130132588999";
    private final String DMP_TENANTID = "patchother";
    private final String DMP_USER = "10000000000";
    private final String DMP_PRODUCT = ResManager.loadKDString("苍穹单元测试", "DevopsMsgHandler_0", "bos-mservice-form", new Object[0]);

    /**
     * Each getter below follows the same rule: a non-empty system property wins, otherwise the
     * constant default is used, and an empty property counts as unset.
     */
    private String getDMPAPPID() {
    	String appid=System.getProperty("devops.auditlog.appid");
    	if(StringUtils.isNotEmpty(appid)) {
    		return appid;
    	}
        return this.WEBAPI_APPID;
    }

    /**
     * There is no stored default here, so an unset property yields an empty string, and that empty
     * string is sent in both login payloads.
     */
    private String getDMPAppSecuret() {
    	String appsecuret=System.getProperty("devops.auditlog.appsecuret");
    	if(StringUtils.isNotEmpty(appsecuret)) {
    		return appsecuret;
    	}
        return "";
    }
    private String getDMPAccountID() {
    	String accountid=System.getProperty("devops.auditlog.accountid");
    	if(StringUtils.isNotEmpty(accountid)) {
    		return accountid;
    	}
        
        return this.DMP_ACCOUNTID;
    }
    private String getDMPUSER() {
    	String user=System.getProperty("devops.auditlog.user");
    	if(StringUtils.isNotEmpty(user)) {
    		return user;
    	}
        
        return this.DMP_USER;
    }

    private String getDMPTenantID() {
    	String tenantid=System.getProperty("devops.auditlog.tenantid");
    	if(StringUtils.isNotEmpty(tenantid)) {
    		return tenantid;
    	}
        return this.DMP_TENANTID;
    }

    private String getDMPHost() {
    	String devopshost=System.getProperty("devops.host");
    	if(StringUtils.isNotEmpty(devopshost)) {
    		return devopshost;
    	}
        return DEFAULTDEVOPS_HOST;
    }
    
    
    
    private String getDMPProduct() {
    	String product=System.getProperty("devops.product");
    	if(StringUtils.isNotEmpty(product)) {
    		return product;
    	}
        return this.DMP_PRODUCT;
    }

    /**
     * Always returns a result. Any exception from login, module lookup, posting or parsing is
     * logged at error level, and the result is returned marked failed, with whatever else had been
     * set before the failure.
     */
    @Override
    public CreateBugResult createBugs(String appid, String formid,String formName,String formMethod, String msg) {
        CreateBugResult result = new CreateBugResult();
        try {
            String accessToken = getAccessToken();
            String moduleID = getModuleID(appid,accessToken,result);
            // getModuleID marks the result failed and returns null when no module matches, so in
            // that case no bug is posted.
            if (result.isSuccess() == false) {
                return result;
            }

            JSONObject param = new JSONObject();

            //业务数据
            param.put("action","insert");
            JSONObject dataResult = new JSONObject();
            dataResult.put("product",getDMPProduct());
            dataResult.put("route",moduleID);
            //获取 性能审计超标  形如 X as X（...）
            String title = "";
            if (msg != null) {
                // Example: for msg "list 性能审计超标 A as B(x) tail", pos points at the marker and the
                // title becomes "性能审计超标 A as B(x)", cut at the first ')' after the marker. With no
                // ')' after it, indexOf gives -1 and the title ends up empty; a null msg also
                // leaves it empty.
                int pos = msg.indexOf(ResManager.loadKDString("性能审计", "DevopsMsgHandler_1", "bos-mservice-form", new Object[0]));

                if (pos >= 0) {
                    title = msg.substring(pos);
                    title = title.substring(0, title.indexOf(')') + 1);
                }
            }
            //bug标题为类型+超标，如 【性能审计超标】增行API的 A as B（门店变更单列表）
            dataResult.put("name",String.format(ResManager.loadKDString("【性能审计超标】%1$s%2$s", "DevopsMsgHandler_2", "bos-mservice-form", new Object[0]),title,formMethod));
            dataResult.put("dataenv",cp.getDomainUrl());

            // The description is prefixed with tenant, account, trace and user, taken from the
            // ContextParam given to the constructor.
            String contextMsg = " Tenantid:" + cp.getTenantid() + " Accountid:" + cp.getAccountId() +
                    " TraceID:" + cp.getTraceId() + " UserName:" + cp.getUserId();
            //bug内容把msg、租户id、帐套id都一起传递过去
            dataResult.put("bugdes", contextMsg + " \n" + msg );
            JSONArray ja = new JSONArray();
            ja.add(dataResult);
            // Request body shape: {"action":"insert","data":[{product, route, name, dataenv,
            // bugdes}]}; one bug is sent per call.
            param.put("data",ja);

            StringBuilder posturl = new StringBuilder();
            posturl.append(getDMPHost());
            posturl.append(DMPBUG_URL);

            //创建bug
            String resultData = doPostJson(posturl.toString(), param.toJSONString(), accessToken);
            JSONObject jo = JSONObject.parseObject(resultData, JSONObject.class);
            // success is read as a string and parsed, so a missing field counts as false; the
            // stack field is logged only when that happens.
            result.setSuccess(Boolean.parseBoolean(jo.getString("success")));
            result.setMessage(jo.getString("message"));
            if (result.isSuccess() == false) {
                //记录错误栈
                log.error(jo.getString("stack"));
            }
            // The first returned row's number becomes the bug code. If data is absent,
            // getJSONArray returns null and size() throws, which ends in the catch below with
            // the message already set and the result marked failed.
            JSONArray bugDatas = jo.getJSONArray("data");
            if (bugDatas.size() > 0) {
                JSONObject bugInfo  = bugDatas.getJSONObject(0);
                result.setBugCode(bugInfo.getString("number"));
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Two-step login. App id, secret, tenant and account are posted to TOKEN_URL for an app token.
     * That token is then posted with the user and logintype 2 to LOGIN_URL, and the access token
     * from that reply is returned.
     */
    public String getAccessToken()throws Exception{
        //第一步 获取token
        String token_param = "{\"appId\": \"" + getDMPAPPID() + "\",\"appSecuret\": \"" + getDMPAppSecuret() + "\",\"tenantid\": \"" +
                getDMPTenantID() + "\",\"accountId\": \"" + getDMPAccountID() + "\",\"language\": \"zh_CN\"}";

        String token_result = doPostJson(getDMPHost()+ TOKEN_URL, token_param,"");
        TokenResult tokenResult = JSONObject.parseObject(token_result, TokenResult.class);

        // An absent data object or a null or empty app token stops the login with a KDException,
        // which createBugs catches.
        if (tokenResult.getData() == null || tokenResult.getData().getApp_token() == null ||
                StringUtils.isEmpty(tokenResult.getData().getApp_token())) {
            throw new KDException(BosErrorCode.methodInvocation, new Object[] { "no accessToken returned"});
        }

        //第二步 获取accesstoken
        String appToken = tokenResult.getData().getApp_token();

        String accessToken_param = "{\"apptoken\": \"" + appToken + "\",\"user\": \"" + getDMPUSER() + "\",\"logintype\": \"2\",\"appSecuret\": \"" + getDMPAppSecuret() + "\",\"tenantid\": \"" + getDMPTenantID() + "\",\"accountId\": \"" + getDMPAccountID() + "\",\"language\": \"zh_CN\"}";

        String accessToken_result = doPostJson(getDMPHost() + LOGIN_URL, accessToken_param,"");

        LoginResult accessData = JSONObject.parseObject(accessToken_result, LoginResult.class);
        return accessData.getData().getAccess_token();
    }

    /**
     * Posts json as a UTF-8 body with the given access_token header (empty for the login calls)
     * and returns the response body decoded as UTF-8. Each call builds a fresh client with the
     * configured timeouts and JVM system properties such as proxy settings, and closes it. Request
     * failures are rethrown to the caller; only a failure while closing is logged instead.
     */
    public String doPostJson(String url, String json,String accessToken) throws Exception {

        CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(DevopsMsgHandler.HTTP_REQUEST_TIMEOUT)
                        .setSocketTimeout(DevopsMsgHandler.HTTP_REQUEST_TIMEOUT)
                        .setConnectTimeout(DevopsMsgHandler.HTTP_CONNECTION_TIMEOUT).build())
                .build();
        CloseableHttpResponse response = null;
        String resultString = "";
        try {
            // 创建Http Post请求
            HttpPost httpPost = new HttpPost(url);
            // 创建请求内容
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("access_token", accessToken);
            StringEntity entity = new StringEntity(json, "UTF-8");
            httpPost.setEntity(entity);
            // 执行http请求
            response = httpClient.execute(httpPost);
            resultString = EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (null != response) {
                    response.close();
                }
                httpClient.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return resultString;
    }
    
    /**
     * Queries with an empty JSON body for modules whose modulecode equals appid and returns the id
     * of the first row. If the response or its data object is null or there are no rows, it marks
     * result failed with a message naming appid and returns null.
     */
    private String getModuleID(String appid,String accessToken,CreateBugResult result) throws Exception {
    	StringBuilder posturl = new StringBuilder();
    	posturl.append(getDMPHost());
    	posturl.append(QUERY_MODULEID);
    	posturl.append("?select=id,number,useorg&detailquery=true&filter=modulecode%20EQ%20");
    	posturl.append(appid);
    	JSONObject param = new JSONObject();
 
    	String moduleResult = doPostJson(posturl.toString(), param.toJSONString(), accessToken);
 		JSONObject jo = JSONObject.parseObject(moduleResult, JSONObject.class);
    	
    	if (jo!=null) {
    	JSONObject data = (JSONObject) jo.get("data");
    	if (data!=null) {
    	JSONArray returnData =(JSONArray) data.get("rows");
    	if (returnData.size()>0) {
    	return ((JSONObject)returnData.get(0)).get("id").toString();
    	}
    	}
    	}	
    	result.setSuccess(false);
    	result.setMessage(String.format(ResManager.loadKDString("未找到应用对应的模块,模块简码:%s", "DevopsMsgHandler_3", "bos-mservice-form", new Object[0]), appid));
    	return null;
    }
}
