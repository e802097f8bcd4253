package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

/**
 * Refreshes the tokens at the token service with the auth API key; it answers id_token and
 * refresh_token. The token service sits under ApiEndpoints.baseUrl.
 */
public abstract class RefreshTokenRequest extends IoTHttpRequest {

    public RefreshTokenRequest(String authApiKey, String apiKey, String refreshToken, String accessToken, String requestToken) {
        addUrl(ApiEndpoints.baseUrl + "token/refresh?key=" + authApiKey)
                .addPostBody(new JSONObject().put("grant_type", "refresh_token").put("refresh_token", refreshToken)
                        .put("request_token", requestToken).toString())
                .addBearerToken(accessToken)
                .addHeader("x-apikey", apiKey);
    }

    @Override
    public void onError(int code, String message) {
        onRefreshFailure(code, message);
    }

    protected abstract void onRefreshFailure(int errorCode, String error);
}
