/*
 * Sends a JSON POST to an OpenAPI endpoint with digest-signed headers and turns the reply into a
 * typed CustomApiResult. doDigestApiRequest builds the headers: a random nonce, a timestamp to the
 * second, and either identity headers or an OpenApiAuth marker with the sign value. It then asks
 * getSignature to sign the body with that same timestamp and nonce, posts it, and parses the reply
 * in two passes so that the data field becomes the requested class. Connection failures, login
 * error replies and unparsable replies all surface as OpenApiException with HTTP_INTERNAL_ERROR.
 */
package kd.bos.service.tips;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;

/**
 * OpenApi HTTP Digest方式鉴权工具类
 */
class HottipsAuthUtil {
    private static Log logger = LogFactory.getLog(HottipsAuthUtil.class);
    private static final String FORMAT_SECOND = "yyyy-MM-dd HH:mm:ss";

    /**
     * http调用 接口, digest签名验证方式
     */
    protected static <T> CustomApiResult<T> doDigestApiRequest(String url, ThirdAppApplyDto params,
        Class<T> clazz,
        String jsonContent) throws OpenApiException {
        logger.info(String.format(
            "---------------OpenApiDigestAuthUtil.doDigestApiRequest url:%s, params:%s, jsonContent:%s",
            url, params, jsonContent));

        // The value from getPublickey is the key handed to getSignature. The value from
        // getSecretKey only decides which header set is sent, and is itself sent as openApiSign.
        String appSecret = params.getPublickey();
        String openApiSign = params.getSecretKey();

        Map<String, String> headerMap = new HashMap<>();

        // A new SimpleDateFormat is built on each call. The timestamp and nonce put into the
        // headers are the same values that are signed below, so the two must stay in step.
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_SECOND);
        String timestamp = dateFormat.format(new Date());

        String uuid = UUID.randomUUID().toString();
        headerMap.put("signatureNonce", uuid);
        headerMap.put("timestamp", timestamp);

        // When the sign value is blank, the caller is identified by third-party code and target
        // account, and the third code is also sent as a user name. Otherwise auth type 2 and the
        // sign value are sent instead.
        if (StringUtils.isBlank(openApiSign)) {
            headerMap.put("appId", params.getThirdcode());
            headerMap.put("accountId", params.getTargetaccountid());
            headerMap.put("user", params.getThirdcode());
            headerMap.put("usertype", "UserName");
        } else {
            headerMap.put("OpenApiAuth", "2");
            headerMap.put("openApiSign", openApiSign);
        }

        // The signature is computed after the nonce and timestamp are fixed, over the exact body
        // string that is posted.
        headerMap.put("signature", getSignature(jsonContent, timestamp, uuid, appSecret));
        headerMap.put("Content-Type", "application/json");

        String responseString = "";
        // Any failure in the post is logged with account and app ids and rethrown as a localized
        // message saying the cloud address cannot be reached. responseString is still empty at
        // that point.
        try {
            responseString = HttpClientOpenUtils.post(url, headerMap, jsonContent);
        } catch (Exception e) {
            logger.info(String.format("post error,accId:%s,appId:%s,res:%s, error:%s", params.getTargetaccountid(), params.getThirdcode(), responseString,
                    e.getMessage()), e);

            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    ResManager.loadKDString("您填写的云端地址无法连接，请填写正确的云端地址。", "ThirdAppApplyFormPlugin_23", ResSystemType.PUB_FORM_PLUGIN.getType()));
        }

        // A reply containing this marker is treated as a login failure. Its errorMsg field becomes
        // the message, or the whole body if that field is absent.
        if (responseString.contains("login.loginBizException")) {
            JSONObject errorResponse = JSON.parseObject(responseString);
            String errMsg = errorResponse.getString("errorMsg") == null ? responseString : errorResponse.getString("errorMsg");
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, errMsg);
        }

        CustomApiResult<T> result = null;
        try {
            // T is a type variable here, so the first parse cannot build a real T for data. The
            // data is re-serialized and converted with clazz so that callers receive the requested
            // type.
            result = JSON.parseObject(responseString,
                new TypeReference<CustomApiResult<T>>() {}, new Feature[0]);

            String dataString = JSON.toJSONString(result.getData());
            T data = JSON.toJavaObject(JSON.parseObject(dataString), clazz);
            result.setData(data);

            return result;
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                "doDigestApiRequest receive post error, responseString:" + responseString, e);
        }
    }

    /**
     * get基于cs key与sk的签名
     */
    private static String getSignature(String content, String timestamp, String uuid, String publicKey) {
        // Packs body, timestamp and nonce with auth type 2 into a SignInfoDto and signs it with
        // SHA-256 through the platform security service, using the given key.
        SignInfoDto signInfo = new SignInfoDto();
        signInfo.setContent(content);
        signInfo.setDateTime(timestamp);
        signInfo.setSignatureNonce(uuid);
        signInfo.setAuthType("2");

        ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
        return apiSecurityService.signingBySha256(publicKey, signInfo);
    }

}
