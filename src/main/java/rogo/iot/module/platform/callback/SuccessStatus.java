/*
 * Reports only whether an operation succeeded, without error detail.
 */
package rogo.iot.module.platform.callback;

public interface SuccessStatus {
    void onStatus(boolean isSuccess);
}
