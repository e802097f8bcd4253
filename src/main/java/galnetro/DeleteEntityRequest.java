/*
 * Sends a DELETE to "entities/<type>/<id>" under the API url with body {"id"} and apiKey as
 * x-apikey; the answer is read into clazz.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class DeleteEntityRequest<T extends IoTBaseEntity> extends ApiRequest<T> {

    public DeleteEntityRequest(String apiKey, String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        super(clazz, cb);
        addUrl("entities/" + type + "/" + id).addDeleteBody(new JSONObject().put("id", id).toString())
                .addHeader("x-apikey", apiKey);
    }
}
