package galnetro;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * Lists the entities of a type; the JSON array is read into a collection of clazz.
 */
public class GetEntitiesRequest<T extends IoTBaseEntity> extends ApiRequest<Collection<T>> {

    public GetEntitiesRequest(String apiKey, int type, Class<T> clazz, RequestCallback<Collection<T>> cb) {
        super(clazz, cb);
        addUrl("entities/" + type).addHeader("x-apikey", apiKey);
    }

    @Override
    public void onResult(String response) {
        callback.onSuccess(new Gson().fromJson(response, TypeToken.getParameterized(List.class, resultClass).getType()));
    }
}
