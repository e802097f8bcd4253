/*
 * Serializes HTTP requests across all subclass instances through static state, so only one request
 * is in flight and later ones wait in requestQueues. Each request's Builder is mapped by hashCode
 * to the instance that issued it, so the result reaches that instance's onResult or onError
 * through the platform runnable handler. A 401 with an expired-token code parks the request and
 * starts a single token refresh through IoTAuthHandler. On success, Authorization is rewritten on
 * the parked requests, which then go out before the normal queue. If the refresh fails, the parked
 * requests, and sometimes the waiting ones, are failed instead.
 */
package rogo.iot.module.cloudapi.http;

import java.util.HashMap;
import java.util.LinkedList;

import okhttp3.Request;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;

public abstract class IoTHttpRequestQueue extends IoTHttpRequestBase {

    private String TAG = "RogoHttpBase";

    /**
     * Created on first use in runOnMainThread and shared by every instance.
     */
    static IoTRunnableHandler handler;

    static LinkedList<Request.Builder> requestQueues;
    static LinkedList<Request.Builder> requestExpiredToken;
    /**
     * Keyed by the Builder's hashCode, so a lookup depends on getting back the same Builder object
     * that was sent.
     */
    static HashMap<Integer, IoTHttpRequestQueue> callbackBackQueues;
    /**
     * Guards the two lists, the owner map and isReady.
     */
    static Object lock;
    /**
     * True when no request is in flight. call clears it, and callNextRequest sets it again once
     * both lists are empty.
     */
    static boolean isReady;

    static {
        requestQueues = new LinkedList<>();
        requestExpiredToken = new LinkedList<>();
        callbackBackQueues = new HashMap<>();
        lock = new Object();
        isReady = true;
    }

    protected abstract void onResult(String response);

    @Override
    protected void onSuccess(Request.Builder request, String response) {
        ILogR.D(TAG,"on http request with success response", getClass().getSuperclass().getSimpleName());
        // The owner is removed and the next request is started before the result is posted, so the
        // queue keeps moving whatever onResult does.
        IoTHttpRequestQueue queue = removeOwner(request);
        callNextRequest();
        if (queue != null) {
            ILogR.D(TAG,"on http request with success response", queue.getClass().getSuperclass().getSimpleName());
            runOnMainThread(() -> {
                queue.onResult(response);
            });
        } else {
            ILogR.D(TAG,"not found request queue for response success");
        }
    }

    @Override
    protected void onResultError(Request.Builder request, int responseCode, String message) {
        ILogR.D(TAG,"on http request with error response", responseCode, message);
        try {
            // Only a 401 whose body is JSON with an expired-token code is retried. A body that is
            // not JSON throws, and the catch fails the request like any other error.
            if (responseCode == 401) {
                JSONObject json = new JSONObject(message);
                // errorCode wins when both fields are present; when neither is present the value
                // stays 0, which is not retried.
                int statusCode = 0;
                if (json.has("errorCode"))
                    statusCode = json.getInt("errorCode");
                else if (json.has("statusCode"))
                    statusCode = json.getInt("statusCode");
                if (statusCode == 1004 || statusCode == 401) {// Expired token
                    onTokenExpired(request);
                    // Returns without removing the owner or starting the next request, so the
                    // queue stays busy until the refresh ends.
                    return;
                }
            }
            IoTHttpRequestQueue queue = removeOwner(request);
            if(queue != null) {
                queue.returnResultError(responseCode, message);
            }

        } catch (Exception e) {
            IoTHttpRequestQueue queue = removeOwner(request);
            if(queue != null) {
                queue.returnResultError(responseCode, message);
            }

        }

    }

    /**
     * Called on the owner instance, so onError is that instance's, while callNextRequest works on
     * the shared state.
     */
    private void returnResultError(int responseCode, String message) {
        ILogR.D(TAG,"returnResultError");
        callNextRequest();
        runOnMainThread(()-> {
            onError(responseCode, message);
        });
    }

    @Override
    protected synchronized void call(Request.Builder request) {
        synchronized (lock) {
            //put request to callbackBackQueues
            callbackBackQueues.put(request.hashCode(), this);

            if (isReady) {
                isReady = false;
                ILogR.D(TAG,"is ready for call http request");
                //call request
                callRequest(request);
            } else {

                ILogR.D(TAG,"isnot ready for call http request");
                //add request to requestQueues
                requestQueues.add(request);
            }
        }
    }

    private void callNextRequest() {
        synchronized (lock) {
            // Parked expired-token requests are sent before the normal queue. With both lists
            // empty, the map is cleared and isReady is set, so the next call dispatches at once.
            if (!requestExpiredToken.isEmpty()) {
                ILogR.D(TAG,"call next http request from request expired token");
                callRequest(requestExpiredToken.removeFirst());
            } else if (!requestQueues.isEmpty()) {
                ILogR.D(TAG,"call next http request");
                callRequest(requestQueues.removeFirst());
            } else {
                ILogR.D(TAG,"no more next http request");
                callbackBackQueues.clear();
                isReady = true;
            }
        }
    }

    private void callRequest(Request.Builder request) {
        ILogR.D(TAG,"callRequest");
        // The next request may be sent by whichever instance finished the previous one. The entry
        // made in call keeps the real owner, and this only fills in a missing one.
        if(!callbackBackQueues.containsKey(request.hashCode())) {
            ILogR.D(TAG,"callRequest put request to queue");
            callbackBackQueues.put(request.hashCode(), this);
        }
        super.call(request);
    }

    /**
     * Allows one refresh at a time; requests that expire during a refresh are only parked.
     */
    static boolean isRefreshToken = false;

    @Override
    protected void onTokenExpired(Request.Builder request) {
        ILogR.D(TAG,"onTokenExpired");
        synchronized (lock) {
            requestExpiredToken.add(request);
            // The instance that dispatched the request may not own it, so the owner's entry stays.
            callbackBackQueues.putIfAbsent(request.hashCode(), this);
            // Later expired requests stop here and wait for the refresh already running.
            if (isRefreshToken) return;
            isRefreshToken = true;
        }

        ILogR.D(TAG,"start refreshToken");
        // The refresh runs outside the lock, and its callback decides whether the parked requests
        // are re-sent or failed.
        IoTAuthHandler.instance().refreshToken(null, (isTokenRefreshed) -> {
            ILogR.D(TAG,"refreshToken success status", isTokenRefreshed);
            if (isTokenRefreshed) {
                IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
                    @Override
                    public void onAccessToken( String key, String accessToken) {
                        // Every parked request gets the new token before it is sent again.
                        for (Request.Builder request : requestExpiredToken) {
                            ILogR.D(TAG,"reupdate new token into requestExpiredToken");
                            request.removeHeader("Authorization");
                            request.addHeader("Authorization", "Bearer " + accessToken);
                        }
                        // Kept false so nothing else dispatches while callNextRequest takes up the
                        // parked requests.
                        isReady = false;
                        isRefreshToken = false;
                        callNextRequest();
                    }

                    @Override
                    public void onGetTokenFailure(int errorCode, String errorDesc) {
                        ILogR.D(TAG,"onGetTokenFailure failure", errorDesc);
                        // Each parked request's owner gets onError, and later calls dispatch
                        // directly.
                        synchronized (lock) {
                            failRequests(requestExpiredToken, errorCode, errorDesc);
                            isRefreshToken = false;
                            // Requests already waiting in requestQueues stay queued, and they are
                            // only sent after some new request finishes.
                            isReady = true;
                        }
                    }
                });
            } else {
                // Parked and waiting requests are dropped, and each one's owner gets onError.
                ILogR.D("refresh Token failure: ");
                synchronized (lock) {
                    failRequests(requestExpiredToken, -1, "refresh token failure");
                    failRequests(requestQueues, -1, "refresh token failure");
                    isRefreshToken = false;
                    isReady = true;
                }
            }
        });
    }

    /**
     * Called holding lock. Empties the list, posting the error to each request's owner.
     */
    private void failRequests(LinkedList<Request.Builder> requests, int code, String message) {
        for (Request.Builder request : requests) {
            IoTHttpRequestQueue queue = removeOwner(request);
            if (queue != null) {
                // Each error is posted to the handler rather than run while lock is held.
                runOnMainThread(() -> queue.onError(code, message));
            }
        }
        requests.clear();
    }

    /**
     * Removes and returns the instance that issued the request, holding lock.
     */
    private static IoTHttpRequestQueue removeOwner(Request.Builder request) {
        synchronized (lock) {
            // Returns null when the entry was already removed or cleared by callNextRequest.
            return callbackBackQueues.remove(request.hashCode());
        }
    }

    protected abstract void onError(int code, String message);

    protected void runOnMainThread(Runnable runnable) {
        // The handler comes from IoTPlatform on first use and is reused afterwards; the factory
        // decides which thread it posts to.
        if (handler == null) handler = IoTPlatform.facRunnableHandler();
        handler.post(runnable);
    }
}
