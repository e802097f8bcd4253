/*
 * Posts tenantId, email, password and userId to loginUrl with the app key pair; AuthTokenRequest
 * hands the token answer to onTokenResponse.
 */
package galnetro;

import org.json.JSONObject;

public abstract class PasswordSignInRequest extends AuthTokenRequest {

    public PasswordSignInRequest(String appKey, String appKeySecret, String tenantId, String email, String password, String userId) {
        super(ApiEndpoints.loginUrl, new JSONObject().put("tenantId", tenantId).put("email", email)
                .put("password", password).put("userId", userId), appKey, appKeySecret);
    }
}
