/*
 * Logs in to a remote service over HTTP in two steps through the same HttpClientKeepCookiesUtils
 * object. doGetAppToken posts the app credentials to api/getAppToken.do and extracts the app
 * token, then doLogin posts that token with tenant, user and account to api/login.do. Both methods
 * build their JSON bodies from maps, leaving out null fields or filling in defaults.
 */
package kd.bos.service.metadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpUtils
{
  public static final Log logger = LogFactory.getLog(HttpUtils.class);

  public static boolean doLogin(HttpClientKeepCookiesUtils httpObj, String url, String appId, String appSecuret, String tenantId, String accountId, String user, String usertype, String appLang)
    throws IOException
  {
    String apptoken = doGetAppToken(httpObj, url, appId, appSecuret, tenantId, accountId, appLang);
    boolean bRet = false;
    if (apptoken != null) {
      String strLoginCheckApiUrl = url + "api/login.do";
      Map body = new HashMap();
      if (tenantId != null)
        body.put("tenantid", tenantId);
      if (user != null)
        body.put("user", user);
      if (accountId != null)
        body.put("accountId", accountId);
      if (apptoken != null)
        body.put("apptoken", apptoken);
      // When no usertype is given it defaults to Mobile.
      if (usertype != null) {
        body.put("usertype", usertype);
      } else {
        body.put("usertype", "Mobile");
      }
      String loginBody = SerializationUtils.toJsonString(body);
      bRet = httpObj.login(strLoginCheckApiUrl, loginBody);
    }
    // A failed token fetch and a rejected login both log the client's login result and return
    // false.
    if (!bRet) {
      logger.error(httpObj.getLoginResult());
    }
    return bRet;
  }

  public static String doGetAppToken(HttpClientKeepCookiesUtils httpObj, String url, String appId, String appSecuret, String tenantId, String accountId, String appLang) throws IOException
  {
    String strApiUrl = url + "api/getAppToken.do";
    Map body = new HashMap();
    if (appId != null) {
      body.put("appId", appId);
    } else {
      // A missing appId falls back to "unittest", and a missing secret falls back to the decoded
      // value of a system property.
      body.put("appId", "unittest");
    }
    if (appSecuret != null) {
      body.put("appSecuret", appSecuret);
    }
    else {
      body.put("appSecuret", Encrypters.decode(System.getProperty("kd.bos.lymx.service.metadata.appSecuret")));
    }
    if (tenantId != null)
      body.put("tenantid", tenantId);
    if (accountId != null)
      body.put("accountId", accountId);
    if (appLang != null) 
      body.put("language", appLang);
    else
      body.put("language", "zh_CN");
    String loginBody = SerializationUtils.toJsonString(body);
    String app_token = null;
    String reply = httpObj.postJson(strApiUrl, null, loginBody);
    try {
      Map mapRet = SerializationUtils.fromJsonString(reply, Map.class);
      // The token is read from data.app_token only when state is "success"; otherwise null is
      // returned after the raw response is logged. A response that cannot be parsed or lacks these
      // fields is logged and rethrown as a RuntimeException.
      if (mapRet.get("state").equals("success")) {
        Map mapRetData = (Map)mapRet.get("data");
        app_token = (String)mapRetData.get("app_token");
      } else {
        logger.error("获取AppToken失败，返回值：" + reply);
      }
      return app_token;
    } catch (Exception e) {
      logger.error("getAppToken.do调用失败，返回值：" + reply);
      throw new RuntimeException(e);
    }
  }
}
