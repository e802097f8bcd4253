/*
 * Wraps a user id; this class offers only a getter for it.
 */
package rogo.iot.module.platform.entity;

public class IoTUserExtraInfo {
    private String userId;

    public String getUserId() {
        return userId;
    }
}
