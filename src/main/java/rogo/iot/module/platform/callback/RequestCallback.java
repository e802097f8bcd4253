/*
 * Outcome of a typed request: the parsed result, or a code and message.
 */
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String message);
}
