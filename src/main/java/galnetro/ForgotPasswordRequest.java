package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

/**
 * Asks the cloud to send a password reset request key to the e-mail.
 */
public abstract class ForgotPasswordRequest extends IoTHttpRequest {

    public ForgotPasswordRequest(String appKey, String appKeySecret, String email) {
        addUrl(ApiEndpoints.resetPasswordUrl).addPostBody(new JSONObject().put("email", email).toString());
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }

    @Override
    public void onResult(String response) {
        onForgotSent();
    }

    protected abstract void onForgotSent();
}
