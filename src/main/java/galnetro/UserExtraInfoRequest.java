/*
 * Requests userExtraInfoUrl with the access token as bearer, plus the app key pair when both parts
 * are set.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class UserExtraInfoRequest extends IoTHttpRequest {

    public UserExtraInfoRequest(String accessToken, String appKey, String appKeySecret) {
        addUrl(ApiEndpoints.userExtraInfoUrl).addBearerToken(accessToken);
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }
}
