/*
 * Sends HTTP requests with OkHttp, each on a new background thread. The get, post, patch, delete
 * and postForm helpers build a Request.Builder with optional Bearer and app-key headers and hand
 * it to call. call executes the request in that thread and reports to the subclass through
 * onSuccess or onResultError. onTokenExpired is declared for subclasses, but nothing in this class
 * calls it.
 */
package rogo.iot.module.cloudapi.http;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rogo.iot.module.platform.ILogR;

public abstract class IoTHttpRequestBase {
    private final String TAG=  "IoTHttpRequest";

    /**
     * Content type of every JSON body sent by post and patch.
     */
    protected static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Overwritten by each call, so it refers only to the most recently started request thread.
     */
    protected Thread currentThread;

    public void get(String url, String accessToken) {
        // A null url makes the whole call a no-op with no callback. A null token only omits the
        // Authorization header.
        if (url == null) return;
        Request.Builder request = new Request.Builder().url(url);
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    public void get(String url, String accessToken, String appKey, String appToken) {
        if (url == null) return;
        //create builder
        Request.Builder request = new Request.Builder().url(url);

        // The app key headers are sent only when both values are non-null; Authorization is
        // decided separately.
        if (appKey != null && appToken != null) {
            request.addHeader("x-appkey", appKey);
            request.addHeader("x-appsecret", appToken);
        }
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    /**
     * This overload never sends an Authorization header.
     */
    public void get(String url, String appKey, String appToken) {
        if (url == null) return;
        ILogR.D(TAG,"start call get ",url);
        Request.Builder request = new Request.Builder().url(url);

        if (appKey != null && appToken != null) {
            request.addHeader("x-appkey", appKey);
            request.addHeader("x-appsecret", appToken);
        }

        call(request);
    }

    public void post(String url, String json, String accessToken) {
        // The log runs before the null check, so a skipped request is still logged; a null url or
        // json produces no callback.
        ILogR.D(TAG,"start call post request ",url,json);
        if (url == null || json == null) return;
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    public void post(String url, String json, String accessToken, String appKey, String appToken) {
        ILogR.D(TAG,"start call post request ",url,json);
        if (url == null || json == null) return;
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        if (appKey != null && appToken != null) {
            request.addHeader("x-appkey", appKey);
            request.addHeader("x-appsecret", appToken);
        }
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    public void patch(String url, String json, String accessToken) {
        ILogR.D(TAG,"start call patch request ",url,json);
        if (url == null || json == null) return;
        Request.Builder request = new Request.Builder().url(url).patch(RequestBody.create(json, JSON));
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    public void patch(String url, String json, String accessToken, String appKey, String appToken) {
        ILogR.D(TAG,"start call patch request ",url,json);
        if (url == null || json == null) return;
        Request.Builder request = new Request.Builder().url(url).patch(RequestBody.create(json, JSON));
        if (appKey != null && appToken != null) {
            request.addHeader("x-appkey", appKey);
            request.addHeader("x-appsecret", appToken);
        }
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        call(request);
    }

    /**
     * Sends a DELETE with no body.
     */
    public void delete(String url, String accessToken) {
        ILogR.D(TAG,"delete", url);
        if (url == null) return;
        if (accessToken == null) {
            call(new Request.Builder().url(url).delete());
        } else {
            call(new Request.Builder().url(url).addHeader("Authorization", "Bearer " + accessToken).delete());
        }
    }

    /**
     * There is no null check here: a null formBody throws NullPointerException on the caller's
     * thread, before any request exists.
     */
    public void postForm(String url, HashMap<String,String> formBody, String accessToken) {
        ILogR.D(TAG,"postForm", url);
        FormBody.Builder b = new FormBody.Builder();
        for (Map.Entry<String, String> stringStringEntry : formBody.entrySet()) {
            b.add(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        FormBody body = b.build();
        if (accessToken == null) {
            call(new Request.Builder().url(url).post(body));
        } else {
            call(new Request.Builder().url(url).addHeader("Authorization", "Bearer " + accessToken).post(body));
        }
    }

    /**
     * Applies the same app key rule as get but sends nothing; the caller adds the verb and body.
     */
    protected Request.Builder createBuilder(String url, String appKey, String appToken) {
        Request.Builder request = new Request.Builder().url(url);
        if (appKey != null && appToken != null) {
            request.addHeader("x-appkey", appKey);
            request.addHeader("x-appsecret", appToken);
        }
        return request;
    }

    protected void call(Request.Builder requestBuilder) {

        currentThread = new Thread(() -> {

            // A new client for every request; execute blocks only this background thread.
            OkHttpClient client = new OkHttpClient();

            //send request
            try {
                Response response = client.newCall(requestBuilder.build()).execute();
                int responseCode = response.code();
                boolean isSuccess = response.isSuccessful();
                // The body is read before the status is checked, so an error body reaches
                // onResultError as its message.
                String result = response.body().string();

                if (isSuccess) {
                    // A 2xx reply containing only whitespace is reported as an error with code -1.
                    if (result.trim().length() > 0) {
                        onSuccess(requestBuilder, result);
                    } else {
                        onResultError(requestBuilder, -1, "Empty body response");
                    }

                } else {
                    onResultError(requestBuilder, responseCode, result);
                }
            } catch (Exception ex) {
                // Network failures, and exceptions thrown by onSuccess itself, arrive here with
                // code -1 and the exception's message.
                onResultError(requestBuilder, -1, ex.getMessage());
            }
        });

        // Returns at once; both callbacks run on the new thread, not on the caller's.
        currentThread.start();

    }

    //on call request need to expired accessToken
    protected abstract void onTokenExpired(Request.Builder request);

    //on call request success
    protected abstract void onSuccess(Request.Builder request, String response);

    //on call request error
    protected abstract void onResultError(Request.Builder request, int code, String message);
}
