/*
 * Reads one entity from "entities/<type>/<id>" under the API url into clazz, sending apiKey as
 * x-apikey.
 */
package galnetro;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class GetEntityRequest<T extends IoTBaseEntity> extends ApiRequest<T> {

    public GetEntityRequest(String apiKey, String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        super(clazz, cb);
        addUrl("entities/" + type + "/" + id).addHeader("x-apikey", apiKey);
    }
}
