/*
 * Gets an access token with its key, or an error.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenCallback {
    void onAccessToken(String key, String accessToken);

    void onGetTokenFailure(int errorCode, String errorDesc);
}
