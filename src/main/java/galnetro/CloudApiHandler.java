/*
 * Sends the module's cloud HTTP calls one at a time through OkHttp. The public callApi methods
 * wrap their arguments in request objects and pass them to callHttpRequest, which, under lock,
 * either takes the single free slot (isReady) or appends the request to pendingRequests.
 * executeHttpRequest builds the OkHttp request, adds app-key and bearer headers, and runs the call
 * on a new thread. Each path that ends a request goes through onRequestFinished, which starts the
 * next queued request or frees the slot. A 401 on an ApiRequest asks the CloudAuthHandler to
 * refresh its token and, on success, queues the same request again.
 */
package galnetro;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class CloudApiHandler extends IoTApiHandler {
    private final String logTag = "IoTApi";
    private CloudAuthHandler authHandler;

    public CloudApiHandler(IoTAuthHandler authHandler) {
        // Only a CloudAuthHandler is kept. Any other handler, or null, leaves authHandler null,
        // and the device and entity calls, as well as header building for an ApiRequest, then
        // throw NullPointerException when they dereference it.
        if (authHandler != null && authHandler instanceof CloudAuthHandler)
            this.authHandler = (CloudAuthHandler) authHandler;
    }

    @Override
    public <T> void callApiGetCloudConfig(String key, String keyOptions, Class<T> clazz, RequestCallback<T> cb) {
        // The anonymous request handles both outcomes itself and turns the response into the
        // caller's type.
        callHttpRequest(new GetCloudConfigRequest(key, keyOptions) {
            @Override
            public void onResult(String responseText) {
                ILogR.D(logTag, "callApiGetCloudConfig:success");
                // The response must hold a "config" object. If it does not, getJSONObject throws
                // JSONException inside onResult; executeHttpRequest's worker catches that and
                // calls onError(-1, message), which reaches cb.onFailure.
                JSONObject json = new JSONObject(responseText).getJSONObject("config");
                T result = new Gson().fromJson(json.toString(), clazz);
                cb.onSuccess(result);
            }

            @Override
            public void onError(int errorCode, String errorText) {
                cb.onFailure(errorCode, errorText);
            }
        });
    }

    @Override
    public <T extends IoTBaseEntity> void callApiAddDevice(String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        // Both key arguments come from the same rogoApiKey field, because getRogoApiKey and
        // getRogoApiKeyValue return the same value.
        callHttpRequest(new AddDeviceRequest(authHandler.getRogoApiKey(), authHandler.getRogoApiKeyValue(), id, type, clazz, cb));
    }

    @Override
    public <T> void callApiGet(String path, Class<T> clazz, RequestCallback<T> cb) {
        // A null clazz fails at once through cb and never takes the request slot or reaches the
        // queue.
        if (clazz != null) {
            // Only onResult is overridden here. Error delivery is left to ApiRequest, which
            // receives cb in its constructor.
            callHttpRequest(new ApiRequest(clazz, cb) {
                @Override
                public void onResult(String responseText) {
                    // For String.class the raw body is passed on without parsing, so the unchecked
                    // cast holds: a body of {"a":1} reaches cb as that exact text. Any other class
                    // goes through Gson.
                    if (clazz == String.class)
                        cb.onSuccess((T) responseText);
                    else {
                        T result = new Gson().fromJson(responseText, clazz);
                        cb.onSuccess(result);
                    }
                }
            }
                    .addUrl(path)
            );

        } else {
            cb.onFailure(-1, "callApiGet but clazz is null");
        }
    }

    @Override
    public <T> void callApiPost(String path, String body, Class<T> clazz, RequestCallback<T> cb) {
        if (clazz != null) {
            // Same decoding as callApiGet. The body is required here, because executeHttpRequest
            // rejects a non-GET request that has neither a JSON body nor form fields.
            callHttpRequest(new ApiRequest(clazz, cb) {
                @Override
                public void onResult(String responseText) {
                    if (clazz == String.class)
                        cb.onSuccess((T) responseText);
                    else {
                        T result = new Gson().fromJson(responseText, clazz);
                        cb.onSuccess(result);
                    }
                }
            }
                    .addUrl(path)
                    .addPostBody(body)
            );
        } else {
            cb.onFailure(-1, "callApiPost but clazz is null");
        }
    }

    @Override
    public <T extends IoTBaseEntity> void callApiGetEntity(String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        // The entity calls pass getRogoApiKey to their request classes. Those classes carry their
        // own result and error handling, which is wired to cb.
        callHttpRequest(new GetEntityRequest(authHandler.getRogoApiKey(), id, type, clazz, cb));
    }

    @Override
    public <T extends IoTBaseEntity> void callApiGetEntities(int type, Class<T> clazz, RequestCallback<Collection<T>> cb) {
        callHttpRequest(new GetEntitiesRequest(authHandler.getRogoApiKey(), type, clazz, cb));
    }

    @Override
    public <T extends IoTBaseEntity> void callApiAddEntity(String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        callHttpRequest(new AddEntityRequest(authHandler.getRogoApiKey(), id, type, clazz, cb));
    }

    @Override
    public <T extends IoTBaseEntity> void callApiUpdateEntity(String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        callHttpRequest(new UpdateEntityRequest(authHandler.getRogoApiKey(), id, type, clazz, cb));
    }

    @Override
    public <T extends IoTBaseEntity> void callApiDeleteEntity(String id, int type, Class<T> clazz, RequestCallback<T> cb) {
        callHttpRequest(new DeleteEntityRequest(authHandler.getRogoApiKey(), id, type, clazz, cb));
    }

    private void callHttpRequestAuthenticated(IoTHttpRequest request) {
        callHttpRequest(request, true, true);
    }

    @Override
    public void callHttpRequest(IoTHttpRequest request) {
        // This is the entry point used by the callApi methods and by the 401 retry; it passes
        // false for both flags.
        callHttpRequest(request, false, false);
    }

    @Override
    public void callHttpRequest(IoTHttpRequest request, boolean isSyncRefreshingToken, boolean isAuthenticated) {
        ILogR.D(logTag, "executeHttpRequest");
        // The lock makes the isReady test and the queue append one step. Without it, two threads
        // could both see the slot free and run at once.
        synchronized (lock) {
            if (isReady) {
                // The slot is taken before execution starts. It stays taken until
                // onRequestFinished runs on one of the completion paths.
                isReady = false;
                ILogR.D(logTag, "is ready for call http request");
                executeOrReportError(request);
            } else {
                ILogR.D(logTag, "isnot ready for call http request");
                // Waiting requests keep FIFO order. onRequestFinished removes them from the front.
                pendingRequests.add(request);
            }
        }
    }
    /**
     * Call API internal
     *
     * @param request  The request
     */
    @Override
    public void executeHttpRequest(IoTHttpRequest request) {
        ILogR.D(logTag, "callApiInternal", request.getMethod());

        // The slot is released before onError is called, so the next queued request has already
        // started when the caller hears about the failure.
        if (request.getUrl() == null) {
            onRequestFinished();
            request.onError(-1, "url is null");
        } else {
            Request.Builder requestBuilder = new Request.Builder();

            requestBuilder.url(request.getUrl());
            RequestBody body = null;
            // A GET gets no body and skips the method switch. Request.Builder uses GET when no
            // other method is set.
            if (request.getMethod() != IoTHttpRequest.METHOD.GET) {
                // A JSON body takes precedence over form fields when both are present, and it is
                // sent with the utf-8 JSON media type.
                if (request.getBody() != null) {
                    ILogR.D(logTag, "callApiInternal:addPostBody");
                    body = RequestBody.create(request.getBody(), jsonMediaType);
                } else if (request.getFormBody() != null) {
                    ILogR.D(logTag, "callApiInternal:addPostForm");
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    // Keys and values are cast to String. A non-String entry throws
                    // ClassCastException here, and executeOrReportError turns it into onError(-1).
                    Iterator formIter = request.getFormBody().entrySet().iterator();

                    while (formIter.hasNext()) {
                        Map.Entry pair = (Map.Entry) formIter.next();
                        formBuilder.add((String) pair.getKey(), (String) pair.getValue());

                    }
                    body = formBuilder.build();
                } else {
                    // A non-GET request with neither body nor form fields is rejected before any
                    // network work. It releases the slot first, then returns so that no thread is
                    // started.
                    ILogR.D(logTag, "callApiInternal:body is null");
                    onRequestFinished();
                    request.onError(-1, "body is null");
                    return;
                }
                switch (request.getMethod()) {
                    case GET:
                        break;
                    case POST:
                        requestBuilder.post(body);
                        break;
                    case PATCH:
                        requestBuilder.patch(body);
                        break;
                    case DELETE:
                        requestBuilder.delete(body);
                        break;
                }
            }

            // Custom headers go in first. OkHttp's addHeader appends rather than replaces, so an
            // Authorization header supplied here would be sent alongside the one added below.
            if (request.getHeader() != null) {
                Iterator headerIter = request.getHeader().entrySet().iterator();

                while (headerIter.hasNext()) {
                    Map.Entry header = (Map.Entry) headerIter.next();
                    requestBuilder.addHeader((String) header.getKey(), (String) header.getValue());
                }
            }

            // ApiRequest headers are read from authHandler each time the request is built. A
            // request re-queued after a refresh therefore picks up the new stored access token.
            if (request instanceof ApiRequest) {
                ILogR.D(logTag, "callApiInternal:isApiRequest");
                requestBuilder.addHeader("x-appkey", authHandler.getAppKey());
                requestBuilder.addHeader("x-appsecret", authHandler.getAppKeySecret());
                requestBuilder.addHeader("Authorization", "Bearer " + authHandler.getStoredAccessToken());
            } else if (request.getBearerToken() != null) {
                ILogR.D(logTag, "callApiInternal:isHttpRequest");
                requestBuilder.addHeader("Authorization", "Bearer " + request.getBearerToken());
            }
            // Each request gets its own thread and OkHttpClient. execute() blocks only that
            // thread, so onResult and onError run on the worker thread, not on the caller's.
            new Thread(() -> {
                final OkHttpClient httpClient = new OkHttpClient();
                try {
                    Response response = httpClient.newCall(requestBuilder.build()).execute();
                    int code = response.code();
                    boolean isSuccess = response.isSuccessful();
                    // The whole body is read into a string before the success check, so both
                    // branches can use it.
                    String responseBody = response.body().string();
                    if (isSuccess) {
                        // Releasing the slot before onResult lets a result handler submit a
                        // follow-up request without it waiting behind this one.
                        onRequestFinished();
                        try {
                            request.onResult(responseBody);
                        } catch (Exception ex) {
                            // The slot is already released, so only the error is reported.
                            request.onError(-1, ex.getMessage());
                        }
                    } else {
                        if (request instanceof ApiRequest) {
                            // Only an ApiRequest that gets HTTP 401 is considered for refresh. The
                            // body must then be JSON. For example, {"errorCode":1004} or
                            // {"statusCode":401} triggers a refresh, while {"statusCode":403}
                            // falls through to onError(401, body).
                            if (code == 401) {
                                JSONObject json = new JSONObject(responseBody);
                                // When the body has neither key, errorCode stays 0, so no refresh
                                // happens.
                                int errorCode = 0;
                                if (json.has("errorCode")) {
                                    errorCode = json.getInt("errorCode");
                                } else if (json.has("statusCode")) {
                                    errorCode = json.getInt("statusCode");
                                }
                                if (errorCode == 1004 || errorCode == 401) {
                                    // The slot is released so that the refresh request can run. On
                                    // success the same request is queued again with the new token.
                                    onRequestFinished();
                                    // A null request token makes refreshToken fall back to the
                                    // last token seen by getAccessToken. The retry goes through
                                    // callHttpRequest, so it waits in the queue like a new
                                    // request.
                                    authHandler.refreshToken(null, (isRefreshed) -> {
                                        if (isRefreshed) {
                                            callHttpRequest(request);
                                        } else {
                                            request.onError(-1, "refresh token failure");
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                        // Failures that do not lead to a refresh release the slot here.
                        onRequestFinished();
                        // The caller receives the HTTP status code and the raw response body.
                        request.onError(code, responseBody);
                    }
                } catch (Exception ex) {
                    // Covers network failures and JSON parse errors above; both are reported as -1.
                    ILogR.E(logTag, "callApiInternalExeception", ex.getMessage());
                    onRequestFinished();
                    request.onError(-1, ex.getMessage());
                }
            }).start();
        }
    }

    /**
     * Sets isReady only when nothing waits. Otherwise it executes the head of the queue while
     * still holding lock, so the slot passes straight to it.
     */
    private void onRequestFinished() {
        synchronized (lock) {
            if (pendingRequests.isEmpty()) {
                ILogR.D(logTag, "no more next http request");
                isReady = true;
            } else {
                ILogR.D(logTag, "call next http request");
                // The next request runs while the lock is still held. Java monitors are reentrant,
                // so a synchronous failure inside it can call onRequestFinished again without
                // deadlock.
                executeOrReportError(pendingRequests.removeFirst());
            }
        }
    }

    /**
     * A request that cannot be built, such as one with a malformed URL or a null header value,
     * releases the slot and gets the error, as on the other completion paths.
     */
    private void executeOrReportError(IoTHttpRequest request) {
        try {
            // executeHttpRequest returns once its worker thread is started. Holding the lock
            // across this call in onRequestFinished therefore does not cover network time.
            executeHttpRequest(request);
        } catch (RuntimeException ex) {
            ILogR.E(logTag, "callApiInternalExeception", ex.getMessage());
            onRequestFinished();
            request.onError(-1, ex.getMessage());
        }
    }

    /**
     * This media type is used for every JSON body sent by executeHttpRequest.
     */
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    /**
     * This queue holds the requests that arrived while the slot was taken. It is read and changed
     * only under lock.
     */
    private LinkedList<IoTHttpRequest> pendingRequests = new LinkedList<>();
    private final Object lock = new Object();
    /**
     * isReady is true when no request holds the slot. It is cleared by callHttpRequest and set
     * again only by onRequestFinished when the queue is empty.
     */
    private boolean isReady = true;
}
