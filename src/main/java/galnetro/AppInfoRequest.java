/*
 * Requests appInfoUrl with the access token as bearer, plus the app key pair when both parts are
 * set.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class AppInfoRequest extends IoTHttpRequest {

    public AppInfoRequest(String accessToken, String appKey, String appKeySecret) {
        addUrl(ApiEndpoints.appInfoUrl).addBearerToken(accessToken);
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }
}
