/*
 * Abstract entry point for cloud API calls. A subclass supplies config lookups, generic GET and
 * POST, entity create, read, update and delete, and raw HTTP dispatch. The typed calls report
 * through a RequestCallback instead of returning a value, while the raw ones take an
 * IoTHttpRequest.
 */
package rogo.iot.module.cloudapi.api;

import java.util.Collection;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public abstract class IoTApiHandler {

    /**
     * Shared by the whole program and set by the constructor.
     */
    private static IoTApiHandler inst;

    public static IoTApiHandler instance() {
        return inst;
    }

    /**
     * Each new subclass instance replaces the shared one. instance() therefore returns the most
     * recently constructed handler, or null before any exists.
     */
    public IoTApiHandler() {
        inst = this;
    }

    public abstract <T> void callApiGetCloudConfig(String key, String keyOptions, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T extends IoTBaseEntity> void callApiAddDevice(String id, int type, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T> void callApiGet(String path, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T> void callApiPost(String path, String body, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T extends IoTBaseEntity> void callApiGetEntity(String id, int type, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T extends IoTBaseEntity> void callApiGetEntities(int type, Class<T> clazz, RequestCallback<Collection<T>> callback);

    public abstract <T extends IoTBaseEntity> void callApiAddEntity(String id, int type, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T extends IoTBaseEntity> void callApiUpdateEntity(String id, int type, Class<T> clazz, RequestCallback<T> callback);

    public abstract <T extends IoTBaseEntity> void callApiDeleteEntity(String id, int type, Class<T> clazz, RequestCallback<T> callback);

    public abstract void callHttpRequest(IoTHttpRequest ioTHttpRequest);

    public abstract void callHttpRequest(IoTHttpRequest ioTHttpRequest, boolean useQueueWhenSendRequest, boolean useCallbackInMainThread);

    public abstract void executeHttpRequest(IoTHttpRequest ioTHttpRequest);

}
