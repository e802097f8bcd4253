/*
 * Posts email, password, name and tenantId to signUpUrl with the app key pair. The answer's
 * "success" flag goes to onSignUpResult; optBoolean reads a missing flag as false, and an answer
 * that is not a JSON object makes the JSONObject constructor throw.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class SignUpRequest extends IoTHttpRequest {

    public SignUpRequest(String appKey, String appKeySecret, String email, String password, String name, String tenantId) {
        addUrl(ApiEndpoints.signUpUrl).addPostBody(new JSONObject().put("email", email).put("password", password)
                .put("name", name).put("tenantId", tenantId).toString());
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }

    @Override
    public void onResult(String response) {
        onSignUpResult(new JSONObject(response).optBoolean("success"));
    }

    protected abstract void onSignUpResult(boolean success);
}
