/*
 * Posts {"id", "type"} to "entities/<type>" under the API url with apiKey as x-apikey, so type 1
 * goes to entities/1; the answer is read into clazz.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class AddEntityRequest<T extends IoTBaseEntity> extends ApiRequest<T> {

    public AddEntityRequest(String apiKey, String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        super(clazz, cb);
        addUrl("entities/" + type).addPostBody(new JSONObject().put("id", id).put("type", type).toString())
                .addHeader("x-apikey", apiKey);
    }
}
