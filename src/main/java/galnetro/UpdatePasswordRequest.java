package galnetro;

import org.json.JSONObject;

/**
 * Sets a new password, or verifies an account, with the request key the user was sent.
 */
public abstract class UpdatePasswordRequest extends AuthTokenRequest {

    public UpdatePasswordRequest(String appKey, String appKeySecret, String password, String requestKey) {
        super(ApiEndpoints.verifyUrl, new JSONObject().put("password", password).put("requestKey", requestKey),
                appKey, appKeySecret);
    }
}
