/*
 * Posts id, type and apiKeyValue (under "key") to "devices" under the API url, sends apiKey as
 * x-apikey, and reads the answer into clazz for the callback.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class AddDeviceRequest<T extends IoTBaseEntity> extends ApiRequest<T> {

    public AddDeviceRequest(String apiKey, String apiKeyValue, String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        super(clazz, cb);
        addUrl("devices").addPostBody(new JSONObject().put("id", id).put("type", type).put("key", apiKeyValue).toString())
                .addHeader("x-apikey", apiKey);
    }
}
