/*
 * Requests baseInfoUrl with no token, adding the app key pair only when both parts are set.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class BaseInfoRequest extends IoTHttpRequest {

    public BaseInfoRequest(String appKey, String appKeySecret) {
        addUrl(ApiEndpoints.baseInfoUrl);
        ApiEndpoints.addAppKey(this, appKey, appKeySecret);
    }
}
