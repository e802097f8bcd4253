/*
 * Result of an auth step that has no value: success, or a code and message.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
