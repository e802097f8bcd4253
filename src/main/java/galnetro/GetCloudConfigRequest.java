package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

/**
 * Asks the cloud config of a key; the answer carries it under "config".
 */
public abstract class GetCloudConfigRequest extends IoTHttpRequest {

    public GetCloudConfigRequest(String key, String keyOptions) {
        addUrl(ApiEndpoints.cloudConfigUrl).addPostBody(new JSONObject().put("key", key).put("keyOptions", keyOptions).toString());
    }
}
