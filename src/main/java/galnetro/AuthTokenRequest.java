package galnetro;

import com.google.gson.Gson;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

/**
 * Exchanges an authorization code, or a refresh token, for tokens at exchangeTokenUrl. The other
 * requests answered with tokens reuse it through the protected constructor.
 */
public abstract class AuthTokenRequest extends IoTHttpRequest {

    public AuthTokenRequest(String codeOrRefreshToken, String appKey, String appKeySecret, boolean isAuthCode) {
        this(ApiEndpoints.exchangeTokenUrl, isAuthCode
                ? new JSONObject().put("grant_type", "authorization_code").put("code", codeOrRefreshToken)
                : new JSONObject().put("grant_type", "refresh_token").put("refresh_token", codeOrRefreshToken),
                appKey, appKeySecret);
    }

    protected AuthTokenRequest(String url, JSONObject body, String appKey, String appKeySecret) {
        addUrl(url).addPostBody(body.toString());
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }

    @Override
    public void onResult(String response) {
        onTokenResponse(new Gson().fromJson(response, CloudAuthHandler.TokenResponse.class));
    }

    protected abstract void onTokenResponse(CloudAuthHandler.TokenResponse tokenResponse);
}
