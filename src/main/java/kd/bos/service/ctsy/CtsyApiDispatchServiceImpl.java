/*
 * Calls the open API of a remote tenant described by a ctsy_tenant record, either directly by GET
 * or POST under the tenant's kapi/ path, or through the isc integration service method
 * invokeWithRealDataSource. Every path first loads the enabled tenant row by tenant id and account
 * id. It then builds the base address from serverip, serverport and web_app and obtains an access
 * token. Tokens live in a distributed cache keyed per tenant, account and user; on a miss an app
 * token is fetched, a login is made for a chosen user, and the returned login data, with its
 * expire_time, is stored. Responses are checked for status and errorCode, and a 401 evicts the
 * cached token so the next call logs in again.
 */
package kd.bos.service.ctsy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyApiDispatchService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;

/**
 * Holds no instance fields; all token state lives in the distributed cache, so every call starts
 * from the tenant row and the cache.
 */
public class CtsyApiDispatchServiceImpl implements ICtsyApiDispatchService {

	private static Log log = LogFactory.getLog(CtsyApiDispatchServiceImpl.class);
    /**
     * Name of the custom parameter read by getUserByRequestContext; the result is false when the
     * parameter is absent.
     */
    private static final String CTBOTP_API_USER_PARAM_KEY = "ctbotpGetUserByRequestContext";
	/**
	 * Name of the custom parameter that, when set, replaces the default timeout in
	 * getConnectionTimeout; a non-numeric value makes Integer.parseInt throw.
	 */
	private static final String CONNECTION_TIMEOUT = "CTBOTP_OPENAPI_CONNECTION_TIMEOUT";
    public static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	//默认链接超时1分钟
	private static int ctbotp_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 60000);
	/**
     * 获取应用授权令牌
     */
	private static String TOKEN_URL = "/api/getAppToken.do";
	/**
	 * 用户登录
	 */
	private static final String LOGIN_URL = "/api/login.do?language=";
	/**
	 * Trace span type shared by every span this class opens.
	 */
	private static final String TYPE_NAME = "CtsyApiDispatchService";
	private static final String METHOD_LOAD_SINGLE = "loadSingle";
	private static final String PARAM_ENTITYNAME = "entityname";
	private static final String PARAM_PKID = "pkid";
	private static final String PARAM_FILTERS = "filters";
	private static final String PARAM_IDS = "ids";
	private static final String PARAM_IDS_SIZE = "ids.size";
	/**
	 * Query name handed to ORM.queryDataSet when looking up the tenant id.
	 */
	private final static String BUSINESS_DATA_SERVICE_HELPER_LOAD = "BusinessDataServiceHelper.load";
	private final static String CTSY_TENANT = "ctsy_tenant";
	/**
	 * Names both the distributed cache region and the type suffix built by buildCacheType.
	 */
	private static final String CT_ACCESSTOKEN = "CtApiAccessToken";

	@Deprecated
	@Override
	public String get(Long orgId, String apiUrl,Map<String,Object> body) {

		// The organisation's tenant id is passed as both tenantCode and accountId, so a row is
		// found only if its tenantid and accountid both equal that value; both timeouts use the
		// same configured number.
		CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
        if (ctsyTenant != null) {
        	return get(ctsyTenant.getTenantId(), ctsyTenant.getTenantId(), apiUrl, body,getConnectionTimeout(), getConnectionTimeout());
		}else {
			throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。", "CtsyApiDispatchServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]));
		}
	}

	@Deprecated
	@Override
	public String get(String tenantCode,String accountId, String apiUrl,Map<String,Object> body)
	{
		// Defaults to the current request user rather than the tenant's shared user.
		return get(tenantCode,accountId,apiUrl,body,false);
	}


	@Deprecated
	@Override
	public String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body, boolean isUseCommonUser) {
		return get(tenantCode,accountId,apiUrl,body,isUseCommonUser,null);
	}

	@Deprecated
	@Override
	public String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body, boolean isUseCommonUser, Long appointUserId) {
		return get(tenantCode,accountId,apiUrl,body,isUseCommonUser,appointUserId, null);
	}

	@Deprecated
	@Override
	public String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body,
					  boolean isUseCommonUser, Long appointUserId, Map<String, String> headerMap) {
		// Connection and read timeouts both come from getConnectionTimeout, which reads the custom
		// parameter again on every call.
		return get(tenantCode, accountId, apiUrl, body, getConnectionTimeout(), getConnectionTimeout(),isUseCommonUser,appointUserId,headerMap);
	}


	@Deprecated
	@Override
	public String get(String tenantCode,String accountId, String apiUrl,Map<String,Object> body,int connectionTimeout,int readTimeout) {
		return  get(tenantCode,accountId,apiUrl,body,connectionTimeout,readTimeout,false, null,null);
	}


	@Deprecated
	private String get(String tenantCode,String accountId, String apiUrl,Map<String,Object> body,int connectionTimeout,int readTimeout,boolean isUseCommonUser,Long appointUserId,Map<String, String> headerMap) {
		 // The span is closed by try-with-resources on every exit, including thrown exceptions;
		 // input tags are recorded only for realtime spans.
		 try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "get");){
			if (span.isRealtime()){
				span.addTag("tenantCode", tenantCode);
				span.addTag("accountId",accountId);
				span.addTag("apiUrl",apiUrl);
				span.addLocaleTag("body",body);
				span.addLocaleTag("connectionTimeout", connectionTimeout);
				span.addLocaleTag("readTimeout", readTimeout);
				span.addLocaleTag("isUseCommonUser", isUseCommonUser);
				span.addLocaleTag("appointUserId", appointUserId);
				span.addLocaleTag("headerMap", headerMap);
			}
			String result = null;
			// Order matters: getTenantInfoById throws for a missing or disabled tenant before any
			// URL or token work starts.
			DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
			String preUrl = getPreUrl(tenant);
			String accessToken = getAccessToken(tenant,isUseCommonUser,appointUserId);
			Map<String, String> header = new HashMap<>();
			// Caller headers are merged after the token, so a caller-supplied accessToken entry
			// replaces the cached one.
			header.put("accessToken",accessToken);
			if (headerMap != null){
				header.putAll(headerMap);
			}
			if(!preUrl.endsWith("/")){
				preUrl = preUrl+"/";
			}
			preUrl = preUrl+"kapi/";
			try {
				if (span.isRealtime()){
					span.addTag("preUrl", preUrl);
					span.addTag("accessToken", "******");
				}
				result = HttpClientUtils.get(preUrl+apiUrl,header,body, connectionTimeout,readTimeout);
				if (span.isRealtime()){
					span.addTag("getResult", result);
				}
			}catch (Exception e) {
				if (span != null) {
					span.throwException(e);
				}
				// Only the message is logged, and the caller receives a generic localized business
				// exception instead of the original one.
				log.error("调用GET方法异常： {}" ,e.getMessage());
				throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]));
			}
			// Runs only after a response arrived; it throws for an empty body, for a body lacking
			// status or errorCode, or for a failed status, and evicts the cached token on 401.
			processErrorMessage(result,tenant,isUseCommonUser,appointUserId);
			return result;
		}
	}


	@Deprecated
	@Override
	public String post(Long orgId, String apiUrl, String body) {
		// Same tenant resolution as the organisation-based get, with the tenant id doubling as the
		// account id.
		CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
		if (ctsyTenant != null) {
			return post(ctsyTenant.getTenantId(), ctsyTenant.getTenantId(), apiUrl, body,getConnectionTimeout(), getConnectionTimeout());
		}else {
			throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。", "CtsyApiDispatchServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]));
		}
	}

	@Deprecated
	@Override
	public String post(String tenantCode,String accountId, String apiUrl, String body) {
		return post(tenantCode,accountId, apiUrl,body,false);
	}

	@Deprecated
	@Override
	public String post(String tenantCode, String accountId, String apiUrl, String body, boolean isUseCommonUser) {
		return post(tenantCode,accountId, apiUrl,body,isUseCommonUser,null);

	}

	@Deprecated
	@Override
	public String post(String tenantCode, String accountId, String apiUrl, String body, boolean isUseCommonUser, Long appointUserId) {
		return post(tenantCode,accountId, apiUrl,body,getConnectionTimeout(), getConnectionTimeout(),isUseCommonUser,appointUserId, null);
	}

	@Deprecated
	@Override
	public String post(String tenantCode, String accountId, String apiUrl, String body, boolean isUseCommonUser, Long appointUserId, Map<String, String> headerMap) {
		return post(tenantCode,accountId, apiUrl,body,getConnectionTimeout(), getConnectionTimeout(),isUseCommonUser,appointUserId, headerMap);
	}


	@Deprecated
	@Override
	public String post(String tenantCode,String accountId, String apiUrl, String body,int connectionTimeout,int readTimeout) {
		return  post(tenantCode,accountId,apiUrl,body,connectionTimeout,readTimeout,false, null, null);
	}

	@Deprecated
	private String post(String tenantCode,String accountId, String apiUrl, String body,int connectionTimeout,int readTimeout,boolean isUseCommonUser,Long appointUserId, Map<String, String> headerMap) {
		// Same flow as the private get, except the body is sent as a JSON string and Content-Type
		// application/json is set before caller headers, which may override it.
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "post");){
			if (span.isRealtime()){
				span.addTag("tenantCode", tenantCode);
				span.addTag("accountId",accountId);
				span.addTag("apiUrl",apiUrl);
				span.addTag("body",body);
				span.addLocaleTag("connectionTimeout", connectionTimeout);
				span.addLocaleTag("readTimeout", readTimeout);
				span.addLocaleTag("isUseCommonUser", isUseCommonUser);
				span.addLocaleTag("appointUserId", appointUserId);
				span.addLocaleTag("headerMap", headerMap);
			}
			DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
			String preUrl = getPreUrl(tenant);
			String accessToken = getAccessToken(tenant,isUseCommonUser,appointUserId);
			Map<String,String> header = new HashMap<String,String>(16);
			header.put("accessToken",accessToken);
			header.put("Content-Type","application/json");
			if (headerMap != null){
				header.putAll(headerMap);
			}
			if(!preUrl.endsWith("/")){
				preUrl = preUrl+"/";
			}
			preUrl = preUrl+"kapi/";
			String result = null;
			try {
				if (span.isRealtime()){
					span.addTag("preUrl", preUrl);
					span.addTag("accessToken", "******");
				}
				// The error check below runs only on a response; transport failures are handled in
				// the catch.
				result = HttpClientUtils.postjson(preUrl+apiUrl,header,body, connectionTimeout,readTimeout);
				if (span.isRealtime()){
					span.addTag("postResult", result);
				}
			}catch (Exception e) {
				if (span != null) {
					span.throwException(e);
				}
				log.error("调用POST方法异常： {}", e.getMessage());
				throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_2", BOS_MSERVICE_FORM, new Object[0]));
			}
			processErrorMessage(result,tenant,isUseCommonUser,appointUserId);
			return result;
		}
	}

	/**
	 * Resolves the tenant from the organisation like the other organisation-based entry points.
	 */
	public  String getUrl(Long orgId) {
		CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
		if (ctsyTenant != null) {
			return getUrl(ctsyTenant.getTenantId(), ctsyTenant.getTenantId());
		}else {
			throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。", "CtsyApiDispatchServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]));
		}
	}
		/**
         * 获取预处理url
         */
		@Override
		public  String getUrl(String tenantCode,String accountId) {
			// Unlike get and post, these tags are added whether or not the span is realtime.
			try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getUrl");){
				span.addTag("tenantCode", tenantCode);
				span.addTag("accountId",accountId);
				DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
				return getUrl(tenant);
				}
		}
		/**
		 * Returns the base address with a trailing slash, or null when the built address is empty.
		 */
		private String getUrl(DynamicObject tenant) {
			String url = getPreUrl(tenant);
			if (StringUtils.isEmpty(url)) {
				return null;
			}
			if (!url.endsWith("/")) {
				url += "/";
			}
			return url;
		}

	/**
	 * 获取AccessToken
	 */
	@Override
	public  String getAccessToken(String tenantCode,String accountId){
		// Always uses the current request user, never the shared user or an appointed user.
		DynamicObject tenant = getTenantInfoById(tenantCode,accountId);
		return getAccessToken(tenant,false, null);
	}


	/**
	 * Builds the login payload, then returns the cached access_token while its expire_time in
	 * epoch milliseconds is still ahead; otherwise it fetches an app token, picks the login user
	 * and logs in, which refreshes the cache.
	 */
	private String getAccessToken(DynamicObject tenant,boolean isUseCommonUser,Long appointUserId){
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAccessToken");){
			span.addLocaleTag("isUseCommonUser", isUseCommonUser);
			// The request language goes into the payload and into the login URL's query string.
			String localeId = RequestContext.get().getLang().toString();
			Map<String,Object> map = new HashMap<String, Object>(16);
			map.put("appId", tenant.getString("appid"));
			// The secret is stored encoded in the tenant row and decoded only for the outgoing
			// request; traces receive the masked copy from maskSecret.
			map.put("appSecuret", Encrypters.decode(tenant.getString("appsecret")));
			map.put("tenantid",tenant.getString("tenantid"));
			map.put("accountId",tenant.getString("accountid"));
			map.put("language",localeId);
			// The key must match the one used when storing and evicting, which is why getKey
			// always receives the same tenant, flag and user id.
			String key = getKey(tenant,isUseCommonUser,appointUserId);
			span.addTag("accessTokenCacheKey", key);
			String accessTokenStr = getAccessToken(key);
			Map<String,Object> tokenMap = null;
			if (StringUtils.isNotEmpty(accessTokenStr)) {
				tokenMap = SerializationUtils.fromJsonString(accessTokenStr, Map.class);
			}
			// e.g. a cached expire_time of 5000 against a current time of 4000 reuses the token;
			// once the clock passes 5000 the method logs in again.
			if(tokenMap != null && Long.parseLong(tokenMap.get("expire_time").toString())>System.currentTimeMillis())
			{
				return String.valueOf(tokenMap.get("access_token"));
			}else {
				String result = "";
				String preUrl = "";
				try {
					preUrl = getPreUrl(tenant);
					span.addTag("tokenUrl", preUrl + TOKEN_URL);
					span.addLocaleTag("param", maskSecret(map));
					// Requests the app token with appId, secret, tenant, account and language,
					// sending no extra headers.
					result = HttpClientUtils.postAppJson(preUrl+TOKEN_URL,null,map);
					span.addTag("result", result);
					// A null parse result aborts; a reply without data or app_token continues
					// without apptoken and leaves the outcome to the login call.
					HashMap tokenResult = JSONObject.parseObject(result,HashMap.class);
					if(tokenResult == null){
						throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
					}else if(tokenResult.get("data") != null){
						JSONObject data = (JSONObject) tokenResult.get("data");
						if (data.get("app_token") != null){
							String appToken = (String)data.get("app_token");
							map.put("apptoken",appToken);
						}
					}
					// setUser adds user, and possibly usertype, to the same map, which then
					// becomes the login body together with the app credentials and apptoken.
					setUser(map,tenant,isUseCommonUser,appointUserId);
					map.put("logintype", "2");
					return getAccessTokenByRequsetLogin(tenant, span, map,isUseCommonUser,appointUserId);
				}catch (Exception e) {
					if (span != null) {
						span.throwException(e);
					}
					log.error("API认证失败，导致连接租户异常： {}" ,e.getMessage());
					throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
				}
			}
		}
	}

	//追踪信息中隐藏应用密钥
	private static Map<String, Object> maskSecret(Map<String, Object> map) {
		// Copies the map so the real secret stays in the request payload while the trace receives
		// the masked copy.
		Map<String, Object> traceMap = new HashMap<>(map);
		if (traceMap.containsKey("appSecuret")) {
			traceMap.put("appSecuret", "******");
		}
		return traceMap;
	}

	private String getPreUrl(DynamicObject tenant){
		if(tenant == null){
			throw new KDBizException(ResManager.loadKDString("找不到租户信息。", "CtsyApiDispatchServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]));
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(tenant.getString("serverip"));
		urlBuilder.append(":");
		urlBuilder.append(tenant.getString("serverport"));
		if(!StringUtils.isEmpty(tenant.getString("web_app"))){
			urlBuilder.append(tenant.getString("web_app"));
		}
		return urlBuilder.toString();
	}

	/**
	 * User precedence: the appointed user if a lookup finds one, then the tenant's shared user
	 * when requested or when the appointed user is unknown, then the current request user; throws
	 * if none resolves.
	 */
	private void setUser(Map<String,Object> map,DynamicObject tenant,boolean isUseCommonUser,Long appointUserId){
		if (appointUserId != null){
			Map<String, Object> userMap = getUserMap(appointUserId);
			if (userMap != null && userMap.size() > 0){
				map.putAll(userMap);
				return;
			}else {
				// Falls back to the shared user, but the cache key still contains the
				// appointUserId, because getKey receives the caller's original arguments rather
				// than this local change.
				isUseCommonUser = true;
			}
		}
		if (isUseCommonUser && tenant != null){
			String user = tenant.getString("user");
			if(StringUtils.isNotEmpty(user)) {
				map.put("usertype", "UserName");
				map.put("user", user);
				return;
			}
		}
		// The current user is the last resort and also covers a shared user that was requested but
		// left empty.
		long currUserId = RequestContext.get().getCurrUserId();
		Map<String, Object> userMap = getUserMap(currUserId);
		if (userMap != null && userMap.size() > 0){
			map.putAll(userMap);
			return;
		}
		throw new KDBizException(ResManager.loadKDString("当前登录用户不存在，请联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_8", BOS_MSERVICE_FORM, new Object[0]));
	}

	/**
	 * Looks up one user and returns a login identity: the phone as user with no usertype when a
	 * phone exists, otherwise the username with usertype UserName; an empty map means the user was
	 * not found.
	 */
	private Map<String,Object> getUserMap(Long userId){
		Map<String,Object> map = new HashMap<>(16);
		List<Long> list = new ArrayList<>(1);
		list.add(userId);
		List<Map<String, Object>> userResult = UserServiceHelper.get(list);
		if (userResult != null && userResult.size() > 0) {
			// A null phone becomes an empty string, which sends the lookup to the username branch.
			String phone = userResult.get(0).get("phone") == null?"":String.valueOf(userResult.get(0).get("phone"));
			if (StringUtils.isNotEmpty(phone)) {
				map.put("user", phone);
			}else{
				map.put("usertype", "UserName");
				String username = userResult.get(0).get("username") == null?"":String.valueOf(userResult.get(0).get("username"));
				map.put("user", username);
			}
			return map;
		}
		return map;
	}

	/**
	 * Any value other than true, case-insensitive, gives false, as Boolean.parseBoolean does.
	 */
	private boolean getUserByRequestContext(){
		boolean checkParamFlag = false;
		Set<String> set = new HashSet<>(1);
		set.add(CTBOTP_API_USER_PARAM_KEY);
		CustomParam customParam = new CustomParam(set);
		Map<String, String> map = getParameterReaderService().loadCustomParameterFromCache(customParam);
		if(map != null && map.get(CTBOTP_API_USER_PARAM_KEY) != null){
			checkParamFlag = Boolean.parseBoolean(map.get(CTBOTP_API_USER_PARAM_KEY));
		}
		return checkParamFlag;
	}

	private IParameterReaderService getParameterReaderService() {
		return ServiceSvcFactory.getService(IParameterReaderService.class);
	}

	//获取连接超时
	private Integer getConnectionTimeout(){
		// Starts from the system property httpclient.connectionTimeout, default 60000 ms, and is
		// replaced when the custom parameter is set.
		Integer connectionTimeout = ctbotp_connectionTimeout;
		Set<String> set = new HashSet<>(1);
		set.add(CONNECTION_TIMEOUT);
		CustomParam customParam = new CustomParam(set);
		Map<String, String> map = getParameterReaderService().loadCustomParameterFromCache(customParam);
		if(map != null && map.get(CONNECTION_TIMEOUT) != null){
			connectionTimeout = Integer.parseInt(map.get(CONNECTION_TIMEOUT));
		}
		return connectionTimeout;
	}

	/**
	 * Accepts only a body whose text contains both errorCode and status and that parses to status
	 * true with errorCode "0"; any other body throws, using the whole body as the message when
	 * those words are absent.
	 */
	private void processErrorMessage(String result,DynamicObject tenant,boolean isUseCommonUser,Long appointUserId){
		if (StringUtils.isEmpty(result)){
			String msg = String.format(ResManager.loadKDString("网络异常，请求租户：%s相关接口返回为空，请重试或者联系管理员。", "CtsyApiDispatchServiceImpl_7", BOS_MSERVICE_FORM, new Object[0]), tenant.getString("tenantid"));
			throw new KDBizException(msg);
		}
		//处理openapi错误信息
		if(result.contains("errorCode") && result.contains("status")){
			Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
			if(!Boolean.parseBoolean(openApiResult.get("status").toString()) || 
					!openApiResult.get("errorCode").equals("0")) {
				// A 401 evicts the token under the same key getAccessToken used, so the next call
				// logs in again; the exception is still thrown.
				if (openApiResult.get("errorCode").equals("401")){
					removeAccessToken(getKey(tenant,isUseCommonUser,appointUserId));
				}
				// Only the first line of message becomes the exception text; e.g. "Token
				// expired\nat x" yields "Token expired".
				String[] lines = openApiResult.get("message").toString().split("\n");
				String message = "null";
				if (lines.length > 0) {
					message = lines[0];
				}
				throw new KDBizException(message);
			}
		}else{
			throw new KDBizException(result);
		}
	}

	/**
	 * Used on integration service results, which arrive as maps; the token is evicted only when
	 * errorCode equals the string 401, and nothing is thrown.
	 */
	private void removeAccessToken(Map<String, Object> openApiResult, DynamicObject tenant, boolean isUseCommonUser, Long appointUserId) {
		if(openApiResult != null && openApiResult.get("errorCode") != null && "401".equals(openApiResult.get("errorCode"))){
			removeAccessToken(getKey(tenant,isUseCommonUser,appointUserId));
		}
	}

	/**
	 * Key is tenantid_accountid_user, where user is the shared user name when requested and set,
	 * otherwise the current user id, with _appointUserId appended when given; e.g. t1, a1, user 42
	 * and appointee 7 give t1_a1_42_7.
	 */
	private static String getKey(DynamicObject tenant, boolean isUseCommonUser,Long appointUserId) {
		if (tenant == null){
			return "";
		}
		Object userObj = RequestContext.get().getCurrUserId();
		if (isUseCommonUser){
			String user = tenant.getString("user");
			if(StringUtils.isNotEmpty(user)) {
				userObj = user;
			}
		}
		if (appointUserId == null){
			return tenant.getString("tenantid")+"_"+tenant.getString("accountid")+"_"+userObj;
		}else {
			return tenant.getString("tenantid") + "_" + tenant.getString("accountid") + "_" + userObj+"_"+appointUserId;
		}
	}

	/**
	 * One named distributed sessionless cache region serves every token read, write and eviction
	 * in this class.
	 */
	private static DistributeSessionlessCache getDistributeCache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CT_ACCESSTOKEN, new DistributeCacheHAPolicy(true, true));
	}

	/**
	 * Scopes entries by the current account and, outside the default app group, by app group too;
	 * e.g. account 100 in group g1 gives 100_g1_CtApiAccessToken, otherwise 100_CtApiAccessToken.
	 */
	private static String buildCacheType(String type) {
		String accountId = CacheKeyUtil.getAcctId();
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
			return String.format("%s_%s_%s", new Object[] { accountId, appGroup, type });
		}
		return String.format("%s_%s", new Object[] { accountId, type });
	}

	private String getAccessToken(String key) {
		String type = buildCacheType(CT_ACCESSTOKEN);
		return getDistributeCache().get(type, key);
	}

	/**
	 * Stores the serialized login data with access_token and expire_time; validity is judged on
	 * read against expire_time, not by a cache expiry set here.
	 */
	private void putAccessToken(String key, String accessTokenStr) {
		String type = buildCacheType(CT_ACCESSTOKEN);
		getDistributeCache().put(type, key, accessTokenStr);
	}


	/**
	 * Public and static so other code can evict by key; the type comes from the current context,
	 * so an eviction reaches the entry only within the same account and app group that stored it.
	 */
	public static void removeAccessToken(String key) {
		String type = buildCacheType(CT_ACCESSTOKEN);
		getDistributeCache().remove(type, key);
	}

	/**
	 * Requires a ctsy_tenant row matching both ids whose enable field is exactly "1"; a missing
	 * row and a disabled row throw different messages, the latter naming the tenant number.
	 */
	private DynamicObject getTenantInfoById(String tenantId,String accountId) {
		DynamicObject tenant = loadSingle(CTSY_TENANT, new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId)});
		if(tenant == null){
			throw new KDBizException(ResManager.loadKDString("找不到租户信息。", "CtsyApiDispatchServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]));
		}
		String enable = tenant.getString("enable");
		if(!StringUtils.isEmpty(enable) && "1".equals(enable)){
			return tenant;
		}else{
			throw new KDBizException(String.format(ResManager.loadKDString("租户“%s”配置信息不可用。", "CtsyApiDispatchServiceImpl_9", BOS_MSERVICE_FORM, new Object[0]),tenant.getString("number")));
		}
	}


	/**
	 * Two-step load: query the id of the first matching row with a limit of 1, then load the full
	 * object by that id; returns null when nothing matches, and no ordering is given for several
	 * matches.
	 */
	private DynamicObject loadSingle(String entityName, QFilter[] filters) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_LOAD_SINGLE)) {
			if (span.isRealtime()) {
				span.addTag(PARAM_ENTITYNAME, entityName);
				span.addLocaleTag(PARAM_FILTERS, filters);
			}
			List<Object> idList = new ArrayList<>(1);
			try (DataSet ds = ORM.create().queryDataSet(BUSINESS_DATA_SERVICE_HELPER_LOAD, entityName, "id", filters, null, 1, WithEntityEntryDistinctable.get())) {
				if (ds.hasNext()) {
					Row row = ds.next();
					idList.add(row.get(0));
				}
			}
			if (span.isRealtime()) {
				span.addLocaleTag(PARAM_IDS_SIZE, idList.size());
				span.addLocaleTag(PARAM_IDS, idList);
			}
			if (idList.isEmpty()) {
				return null;
			}
			return loadSingle(idList.get(0), entityName);

		}
	}

	/**
	 * Loads the full object by primary key, using the entity type from the metadata cache.
	 */
	private DynamicObject loadSingle(Object pk, String entityName) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_LOAD_SINGLE)) {
			if (span.isRealtime()) {
				span.addTag(PARAM_ENTITYNAME, entityName);
				span.addTag(PARAM_PKID, String.valueOf(pk));
			}
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
			return BusinessDataReader.loadSingle(pk, type);
		}
	}

	@Override
	public Object invokeWebApiByOrgId(Long orgId, String number, Map<String, Object> body) {
		return invokeWebApiByOrgId(orgId, number, body, null, null);
	}

	@Override
	public Object invokeWebApiByOrgId(Long orgId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam) {
		// Tenant resolution uses the tenant id for both ids, as in the other organisation-based
		// entry points.
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "invokeWebApiByOrgId");){
			span.addLocaleTag("orgId", orgId);
			CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
			if (ctsyTenant != null) {
				return invokeWebApi(ctsyTenant.getTenantId(), ctsyTenant.getTenantId(), number, body, header, queryParam);
			}else {
				throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。", "CtsyApiDispatchServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]));
			}
		}
	}

	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body) {
		return invokeWebApi(tenantCode, accountId, number, body, false);
	}

	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, boolean isUseCommonUser) {
		// Empty, non-null header and query maps send the final overload into its branch that
		// passes queryParam through.
		return invokeWebApi(tenantCode, accountId, number, body,new HashMap<String,Object>(1),new HashMap<String,Object>(1),isUseCommonUser);
	}

	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, boolean isUseCommonUser, Long appointUserId) {
		return invokeWebApi(tenantCode, accountId, number, body,new HashMap<String,Object>(1),new HashMap<String,Object>(1),isUseCommonUser,appointUserId);
	}


	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam) {
		return invokeWebApi(tenantCode, accountId, number, body, header, queryParam, false);
	}

	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam, boolean isUseCommonUser) {
		return invokeWebApi(tenantCode, accountId, number, body, header, queryParam, isUseCommonUser,null);
	}

	@Override
	public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam, boolean isUseCommonUser, Long appointUserId) {
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "invokeWebApi");){
			if (span.isRealtime()) {
				span.addTag("tenantCode",tenantCode);
				span.addTag("accountId",accountId);
				span.addTag("number",number);
				span.addLocaleTag("body",body);
				span.addLocaleTag("header",header);
				span.addLocaleTag("queryParam",queryParam);
				span.addLocaleTag("isUseCommonUser",isUseCommonUser);
				span.addLocaleTag("appointUserId",appointUserId);
			}
			String realDataSourceNumber="";
			// Uses the first linked data source whose database type equals the AccessToken API
			// type string; without one the call fails in the else branch below.
			List<ISCDataBaseLink> iscDataBaseLink = CtsyBaseServiceHelper.getISCDataBaseLink(tenantCode, accountId);
			if (CollectionUtils.isNotEmpty(iscDataBaseLink)){
				if (span.isRealtime()) {
					span.addLocaleTag("dataBaseLink", SerializationUtils.toJsonString(iscDataBaseLink));
				}
				for (ISCDataBaseLink dataBaseLink : iscDataBaseLink) {
					if("IERP-API2.0(AccessToken)".equals(dataBaseLink.getDatabaseType())){
						realDataSourceNumber = dataBaseLink.getNumber();
						break;
					}
				}
			}
			span.addTag("realDataSourceNumber", realDataSourceNumber);
			if (!StringUtils.isEmpty(realDataSourceNumber)){
				// Tenant load and token fetch run inside a new transaction, apart from any
				// transaction the caller holds.
				try (TXHandle tx = TX.requiresNew()) {
					DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
					String accessToken = getAccessToken(tenant,isUseCommonUser,appointUserId);
					Object result = null;
					try {
						String cloudId = "isc";
						String appId = "iscb.cic";
						String serviceName = "IscWebApiService";
						String methodName = "invokeWithRealDataSource";
						if (span.isRealtime()) {
							span.addTag("cloudId",cloudId);
							span.addTag("appId",appId);
							span.addTag("serviceName",serviceName);
							span.addTag("methodName",methodName);
						}
						// With both maps null a fresh header carries the token and no query map is
						// sent; otherwise a given header is changed in place, so the caller's own
						// map gains the accesstoken entry.
						if (header == null && queryParam == null){
							header = new HashMap<>(1);
							header.put("accesstoken", accessToken);
							result = DispatchServiceHelper.invokeBizService(cloudId, appId,serviceName, methodName, new Object[]{number, body, header,null,realDataSourceNumber});
						}else{
							if(header != null){
								header.put("accesstoken", accessToken);
							}else{
								header = new HashMap<>(1);
								header.put("accesstoken", accessToken);
							}
							result = DispatchServiceHelper.invokeBizService(cloudId, appId,serviceName, methodName, new Object[]{number, body, header, queryParam,realDataSourceNumber});
						}
					}catch (Exception e) {
						if (span != null) {
							span.addLocaleTag("result",result);
							span.throwException(e);
						}
						log.error("调用tenantCode：{}，accountId：{}的集成云【{}】接口失败: {}", tenantCode, accountId, number, e);
						throw new KDBizException(String.format(ResManager.loadKDString("调用集成云%1$s接口失败，%2$s", "CtsyApiDispatchServiceImpl_6", BOS_MSERVICE_FORM, new Object[0]),number,e.getMessage()));
					}
					// Non-map results skip the 401 check, and the result is returned as is even
					// when it reports an error.
					if (result instanceof Map){
						removeAccessToken((Map)result,tenant,isUseCommonUser,appointUserId);
					}
					span.addLocaleTag("result",result);
					return result;
				}
			}else {
				log.error("调用tenantCode：{}，accountId：{}的集成云【{}】接口失败:未找到租户对应的数据源，请联系管理员。", tenantCode,accountId, number);
				// The missing data source is both logged and raised, carrying the tenant code and
				// account id in its message.
				KDBizException e = new KDBizException(String.format(ResManager.loadKDString("租户ID(%1$s)、数据中心(%2$s)未找到租户对应的数据源，请联系管理员。", "CtsyApiDispatchServiceImpl_5", BOS_MSERVICE_FORM, new Object[0]),tenantCode,accountId));
				if (span != null) {
					span.throwException(e);
				}
				throw e;
			}
		}
	}

	/**
	 * Posts the login payload; when the reply contains access_token its data object is cached
	 * under the user key and its access_token returned. On status false it retries with the
	 * tenant's shared user unless that user is null or already tried, which ends the recursion;
	 * every other outcome throws the generic error.
	 */
	private String getAccessTokenByRequsetLogin(DynamicObject tenant, EntityTraceSpan span, Map<String, Object> map, boolean isUseCommonUser,Long appointUserId) throws IOException {
		span.addLocaleTag("map", maskSecret(map));
		String loginUrl = getPreUrl(tenant) + LOGIN_URL + map.get("language");
		span.addTag("accessToken url", loginUrl);
		String accessTokenResult = HttpClientUtils.postAppJson(loginUrl, null, map);
		span.addTag("accessTokenResult", accessTokenResult == null ? null : accessTokenResult.replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]*", "$1******"));
		if (StringUtils.isNotEmpty(accessTokenResult) && accessTokenResult.contains("status")) {
			Map<String, Object> openApiResult = SerializationUtils.fromJsonString(accessTokenResult, Map.class);
			// Success is detected by a substring on the raw text, so access_token appearing
			// anywhere in the body counts.
			if(accessTokenResult.contains("access_token")){
				Map<String,Object> dataResult = (Map<String, Object>) openApiResult.get("data");
				putAccessToken(getKey(tenant,isUseCommonUser,appointUserId),SerializationUtils.toJsonString(dataResult));
				return String.valueOf(dataResult.get("access_token"));
			}else if (accessTokenResult.contains("status") && !Boolean.parseBoolean(openApiResult.get("status").toString())){
				String user = tenant.getString("user");
				// Comparing with the user just tried keeps the retry to at most one extra login
				// per call.
				if (user != null && !user.equals(map.get("user"))){
					map.put("usertype", "UserName");
					map.put("user", user);
					return getAccessTokenByRequsetLogin(tenant,span,map,isUseCommonUser,appointUserId);
				}
			}
		}
		KDBizException e = new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。", "CtsyApiDispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]));
		if (span != null) {
			span.throwException(e);
		}
		throw e;
	}

}
