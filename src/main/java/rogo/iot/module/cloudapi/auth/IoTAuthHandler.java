/*
 * Declares what an auth handler offers: getting tokens by import, sign-in or token exchange,
 * refreshing them, reading the user and app info, and signing up, out or resetting a password.
 * Each network step reports through a callback rather than a return value. Because the constructor
 * sets the static instance, every subclass takes part in the instance() lookup as soon as it is
 * built.
 */
package rogo.iot.module.cloudapi.auth;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserExtraInfo;

/**
 * instance() returns whichever subclass object was constructed last, and null before any exists.
 */
public abstract class IoTAuthHandler {

    private static IoTAuthHandler inst;

    public static IoTAuthHandler instance() {
        return inst;
    }

    public IoTAuthHandler() {
        inst = this;
    }

    public abstract void initIfNeeded();

    public abstract void importAuthData(String userId, String accessToken, String refreshToken, String authApiKey, String apiKey, String appKey, String appKeySecret);

    public abstract boolean loadAppKey(String appKey, String appKeySecret);

    public abstract void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback cb);

    public abstract void getAccessToken(String requestToken, GetTokenCallback cb);

    /**
     * Only a success flag comes back, so callers learn nothing of why a refresh failed.
     */
    public abstract void refreshToken(String requestToken, SuccessStatus status);

    public abstract String getAuthApiKey();

    public abstract boolean isAuthenticated();

    public abstract String getUserId();

    public abstract IoTUserExtraInfo getUserExtraInfo();

    public abstract void syncUserExtraInfo(SuccessStatus status);

    /**
     * One sign-in takes an authorization code; the other overload takes tenant, email and
     * password, plus an optional user id.
     */
    public abstract void signIn(String authCode, AuthRequestCallback callback);

    public abstract void signIn(String tenantId, String email, String password, String userId, AuthRequestCallback callback);

    public abstract void signUp(String email, String password, String name, String tenantId, AuthRequestCallback callback);

    public abstract void forgot(String email, AuthRequestCallback callback);

    public abstract void updatePasswordOrVerifyAccount(String password, String requestKey, AuthRequestCallback callback);

    public abstract void signOut(AuthRequestCallback callback);

    /**
     * Reads the stored app info into the given class.
     */
    public abstract <T> T getAppInfo(Class<T> clazz);
}
