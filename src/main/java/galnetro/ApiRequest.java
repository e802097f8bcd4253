package galnetro;

import com.google.gson.Gson;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.callback.RequestCallback;

/**
 * A request to a path under ApiConfig.apiUrl. CloudApiHandler adds the app key pair and the stored
 * access token. The answer is read into the given class; errors reach the callback's onFailure.
 */
public class ApiRequest<T> extends IoTHttpRequest {
    protected final Class<?> resultClass;
    protected final RequestCallback<T> callback;

    public ApiRequest(Class<?> clazz, RequestCallback<T> callback) {
        this.resultClass = clazz;
        this.callback = callback;
    }

    /**
     * Takes the path under ApiConfig.apiUrl; while no API url is known the request has no URL.
     */
    @Override
    public IoTHttpRequest addUrl(String path) {
        return super.addUrl(ApiConfig.apiUrl == null ? null : ApiConfig.apiUrl + path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(String response) {
        callback.onSuccess((T) new Gson().fromJson(response, resultClass));
    }

    @Override
    public void onError(int code, String message) {
        callback.onFailure(code, message);
    }
}
