/*
 * Sends a PATCH to "entities/<type>/<id>" under the API url with body {"id", "type"} and apiKey as
 * x-apikey; the updated entity is read into clazz.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class UpdateEntityRequest<T extends IoTBaseEntity> extends ApiRequest<T> {

    public UpdateEntityRequest(String apiKey, String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        super(clazz, cb);
        addUrl("entities/" + type + "/" + id).addPatchBody(new JSONObject().put("id", id).put("type", type).toString())
                .addHeader("x-apikey", apiKey);
    }
}
