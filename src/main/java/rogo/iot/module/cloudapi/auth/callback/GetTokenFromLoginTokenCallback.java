/*
 * Gets the access token for a login token, or an error.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenFromLoginTokenCallback {
    void onAccessToken(String accessToken);

    void onGetTokenFailure(int errorCode, String errorDesc);
}
