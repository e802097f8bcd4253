/*
 * Holds the app credentials and the user's tokens, keeps them in a preferences file, and drives
 * sign-in and token refresh through IoTApiHandler.instance(). The constructor points the static
 * ApiEndpoints URLs at baseUrl and reloads the stored keys, tokens and info. Sign-in paths hand
 * the server's TokenResponse to completeSignIn, which stores the tokens and then syncs base info,
 * app info and user extra info in that order, clearing the stored data if any step fails.
 * refreshToken sets refreshing, so getAccessToken defers its callers into pendingCallbacks under
 * lock, and answerPendingCallbacks ends the refresh and answers them.
 */
package galnetro;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserExtraInfo;

/**
 * This class handles all authentication such as sign in, sign up, require access token and refresh token if needed
 */
public class CloudAuthHandler extends IoTAuthHandler {

    /**
     * The type Token response
     */
    public static class TokenResponse {
        /**
         * Gson fills these fields from the snake_case JSON keys named in SerializedName; for
         * example, access_token fills accessToken.
         */
        @SerializedName("access_token")
        private String accessToken;
        @SerializedName("token_type")
        private String tokenType;
        @SerializedName("refresh_token")
        private String refreshToken;
        @SerializedName("expires_in")
        private int expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public int getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(int expiresIn) {
            this.expiresIn = expiresIn;
        }
    }

    private final String logTag = "IoTAuth";

    /**
     * Instantiates a new Iot auth handler.
     */
    public CloudAuthHandler() {
        // Null app key and secret are passed on. loadAppKey then keeps any stored pair, because
        // equals(null) is false, or stores nulls when nothing was stored.
        this(null, null);
    }

    /**
     * Instantiates a new Iot auth handler.
     *
     * @param appKey       The app key
     * @param appKeySecret The app key secret
     */
    public CloudAuthHandler(String appKey, String appKeySecret) {
        // These assignments write static fields, so every later user of ApiEndpoints sees URLs
        // built from baseUrl as it stood when this constructor ran.
        ApiEndpoints.exchangeTokenUrl = ApiEndpoints.baseUrl + "authen/exchangetoken";
        ApiEndpoints.verifyUrl = ApiEndpoints.baseUrl + "authen/verify";
        ApiEndpoints.resetPasswordUrl = ApiEndpoints.baseUrl + "authen/sendemail_reset";
        ApiEndpoints.signUpUrl = ApiEndpoints.baseUrl + "authen/signup";
        ApiEndpoints.loginUrl = ApiEndpoints.baseUrl + "authen/login";
        ApiEndpoints.cloudConfigUrl = ApiEndpoints.baseUrl + "cloudconfig/get";
        ApiEndpoints.baseInfoUrl = ApiEndpoints.baseUrl + "appsdk/get/baseinfo";
        ApiEndpoints.appInfoUrl = ApiEndpoints.baseUrl + "appsdk/get/appinfo";
        ApiEndpoints.userExtraInfoUrl = ApiEndpoints.baseUrl + "user/extrainfo";

        // preferences must be set before anything below, because loadAppKey and every stored-value
        // read go through it.
        this.preferences = IoTPlatform.facPreferenceUtil(AUTH_PREF_FILE);
        pendingCallbacks = new ArrayList<>();
        // The stored pair is read first, so loadAppKey compares the constructor's arguments with
        // what was saved earlier rather than overwriting it.
        this.appKey = preferences.getString(APP_KEY_KEY, null);
        this.appKeySecret = preferences.getString(APP_KEY_SECRET_KEY, null);
        if (!loadAppKey(appKey, appKeySecret)) {

        }

        this.accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
        this.refreshToken = preferences.getString(REFRESH_TOKEN_STORE_KEY, null);
        // When nothing is stored, rogoApiKey falls back to "default". authApiKey stays null, which
        // sends refreshToken down the AuthTokenRequest path.
        this.rogoApiKey = preferences.getString(ROGO_API_KEY_KEY, "default");
        this.authApiKey = preferences.getString(API_KEY_KEY, null);
        // authenticated is set true here from tokens persisted earlier, and by a completed sign-in
        // or importAuthData; clearAuthData sets it false.
        this.authenticated = this.accessToken != null && this.refreshToken != null;
        if (this.authenticated) {
            // The AES helper is prepared here only when stored tokens exist. Otherwise it is
            // prepared later by importAuthData or by a completed sign-in.
            initAesKey();
            // The "{}" defaults parse to empty objects, so has("apiEndpoints") is false and the
            // stored apiUrl override is skipped.
            String baseInfo = preferences.getString(BASE_INFO_KEY, "{}");
            String appInfo = preferences.getString(APP_INFO_KEY, "{}");

            this.baseInfo = new JSONObject(baseInfo);
            this.appInfo = new JSONObject(appInfo);
            this.userId = preferences.getString(USER_ID_KEY, null);
            // With no stored extra info, Gson's fromJson on a null string returns null, so
            // userExtraInfo stays null until syncUserExtraInfo runs.
            this.userExtraInfo = new Gson().fromJson(preferences.getString(USER_EXTRA_INFO_KEY, null), IoTUserExtraInfo.class);
            if (this.baseInfo.has("apiEndpoints")) applyApiEndpoints();
        }

        // This logs the last refresh response that lacked an id_token, which refreshToken stores
        // under REFRESH_FAILURE_KEY.
        ILogR.D(logTag, ":auth refresh exception check:" + preferences.getString(REFRESH_FAILURE_KEY, null));
    }

    /**
     * Init if needed.
     */
    @Override
    public void initIfNeeded() {
    }

    /**
     * Import auth data.
     */
    @Override
    public void importAuthData(String userId, String accessToken, String refreshToken, String authApiKey, String apiKey, String appKey, String appKeySecret) {
        // Each assignment expression updates the field and persists the same value. authenticated
        // follows the imported tokens; baseInfo and appInfo are unchanged.
        initAesKey();
        preferences.setString(ACCESS_TOKEN_KEY, this.accessToken = accessToken);
        preferences.setString(REFRESH_TOKEN_STORE_KEY, this.refreshToken = refreshToken);
        preferences.setString(USER_ID_KEY, this.userId = userId);
        preferences.setString(API_KEY_KEY, this.authApiKey = authApiKey);
        // The apiKey parameter becomes rogoApiKey, while authApiKey is kept separately. A non-null
        // authApiKey makes refreshToken use RefreshTokenRequest.
        preferences.setString(ROGO_API_KEY_KEY, this.rogoApiKey = apiKey);
        preferences.setString(APP_KEY_KEY, this.appKey = appKey);
        preferences.setString(APP_KEY_SECRET_KEY, this.appKeySecret = appKeySecret);
        this.authenticated = accessToken != null && refreshToken != null;
    }

    /**
     * Load app key boolean.
     *
     * @param appKey       The app key
     * @param appKeySecret The app key secret
     * @return boolean
     */
    @Override
    public boolean loadAppKey(String appKey, String appKeySecret) {
        // Example: stored k1/s1 with arguments k1/s1 returns true; with k2/s1 it returns false and
        // keeps k1. With nothing stored, the arguments are adopted and persisted. If only one of
        // the pair is stored, it returns false and changes nothing.
        if (this.appKey != null && this.appKeySecret != null) {
            return this.appKey.equals(appKey) && this.appKeySecret.equals(appKeySecret);
        } else {
            if (this.appKey == null && this.appKeySecret == null) {
                preferences.setString(APP_KEY_KEY, this.appKey = appKey);
                preferences.setString(APP_KEY_SECRET_KEY, this.appKeySecret = appKeySecret);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Get access token by login token.
     *
     * @param loginToken
     * @param cb
     */
    @Override
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback cb) {
        // The login token is exchanged like an authorization code, then the sign-in completes.
        IoTApiHandler.instance().callHttpRequest(new AuthTokenRequest(loginToken, appKey, appKeySecret, true) {
            @Override
            protected void onTokenResponse(TokenResponse jsonToken) {
                completeSignIn(jsonToken, new AuthRequestCallback() {
                    @Override
                    public void onSuccess() {
                        // accessToken here is the field, which completeSignIn has already replaced
                        // with the exchanged token. This line runs only after all three syncs
                        // succeed.
                        cb.onAccessToken(accessToken);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        cb.onGetTokenFailure(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                // Only failures of the exchange request arrive here. Failures in the later syncs
                // reach the caller through the AuthRequestCallback above.
                cb.onGetTokenFailure(errorCode, error);
            }
        });
    }

    /**
     * Get access token.
     *
     * @param requestToken The request token
     * @param cb           The cb
     */
    @Override
    public void getAccessToken(String requestToken, GetTokenCallback cb) {
        ILogR.D(logTag, "getAccessToken ", Thread.currentThread().getName());
        // The token is recorded even when the call is deferred. refreshToken uses it whenever it
        // is called with a null request token.
        lastRequestToken = requestToken;
        synchronized (lock) {
            ILogR.D(logTag, "isRefreshToken", refreshing);

            // refreshing is read under the same lock that answerPendingCallbacks uses to clear it.
            // A callback is therefore either queued before the list is drained or answered
            // immediately, never lost in between.
            if (refreshing) {
                // Deferred callbacks are answered when the refresh ends, with the new token or a
                // failure.
                pendingCallbacks.add(cb);
            } else {
                String storedAccessToken = getStoredAccessToken();
                if (storedAccessToken != null) {
                    // The stored token is returned together with rogoApiKey.
                    cb.onAccessToken(rogoApiKey, storedAccessToken);
                } else {
                    // This is reached only when no access token is held, for example after
                    // clearAuthData or before the first sign-in.
                    cb.onGetTokenFailure(1, "getAccessToken failure by jsonObjectToken Null");
                }
            }
        }
    }

    /**
     * Refresh access token.
     *
     * @param requestToken The request token
     * @param cb           The cb
     */
    public void refreshAccessToken(String requestToken, GetTokenCallback cb) {
        // This wraps refreshToken and, on success, reports the accessToken field as it stands
        // after the refresh has stored the new value.
        refreshToken(requestToken, (isSuccess) -> {
            if (isSuccess) {
                cb.onAccessToken(rogoApiKey, accessToken);
            } else {
                cb.onGetTokenFailure(-1, "refresh token failure");
            }
        });
    }

    /**
     * Get app key string.
     *
     * @return the string
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Get app key secret string.
     *
     * @return the string
     */
    public String getAppKeySecret() {
        return appKeySecret;
    }

    /**
     * Get stored access token string.
     *
     * @return the string
     */
    public String getStoredAccessToken() {
        return accessToken;
    }

    /**
     * Refresh token.
     *
     * @param requestToken The request token
     * @param status       The status
     */
    @Override
    public void refreshToken(String requestToken, SuccessStatus status) {
        ILogR.D(logTag, "refreshToken");
        try {
            // The flag is raised before the request is submitted, so getAccessToken calls from
            // this point on are deferred until answerPendingCallbacks clears it.
            refreshing = true;
            String storedAccessToken = getStoredAccessToken();
            String refreshToken = getStoredRefreshToken();
            ILogR.E(logTag, rogoApiKey, "refreshToken request");
            // Without authApiKey, the stored refresh token is exchanged with the app key and
            // secret. Otherwise RefreshTokenRequest also sends authApiKey, rogoApiKey, the current
            // access token and a request token.
            if (authApiKey == null) {
                IoTApiHandler.instance().callHttpRequest(new AuthTokenRequest(refreshToken, appKey, appKeySecret, false) {
                    @Override
                    protected void onTokenResponse(TokenResponse tokenResponse) {
                        // Both new tokens are persisted before anyone is told. status receives
                        // true only if the response actually carried an access token.
                        preferences.setString(ACCESS_TOKEN_KEY, accessToken = tokenResponse.getAccessToken());
                        preferences.setString(REFRESH_TOKEN_STORE_KEY, CloudAuthHandler.this.refreshToken = tokenResponse.getRefreshToken());
                        refreshing = false;
                        status.onStatus(accessToken != null);
                        answerPendingCallbacks(true);
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        // answerPendingCallbacks clears refreshing before status is told of the
                        // failure.
                        answerPendingCallbacks(false);
                        status.onStatus(false);
                    }
                });
            } else {
                // A null requestToken, as passed by CloudApiHandler's 401 retry, falls back to
                // lastRequestToken from the latest getAccessToken call.
                IoTApiHandler.instance().callHttpRequest(new RefreshTokenRequest(authApiKey, rogoApiKey, refreshToken, storedAccessToken, requestToken != null ? requestToken : lastRequestToken) {

                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject successToken = new JSONObject(result);
                            // A response counts as a success only if it has id_token. Otherwise
                            // the raw text is stored under REFRESH_FAILURE_KEY, where the
                            // constructor logs it on the next start.
                            if(!successToken.has(ID_TOKEN_KEY)) {
                                // log failure to preference file
                                preferences.setString(REFRESH_FAILURE_KEY, result);
                                answerPendingCallbacks(false);
                                // return fail status
                                status.onStatus(false);
                                return;
                            } else {
                                // id_token becomes the new access token. If refresh_token is then
                                // missing, getString throws after the access token was already
                                // stored, and the catch below reports failure.
                                preferences.setString(ACCESS_TOKEN_KEY, accessToken = successToken.getString(ID_TOKEN_KEY));
                                preferences.setString(REFRESH_TOKEN_STORE_KEY, CloudAuthHandler.this.refreshToken = successToken.getString(REFRESH_TOKEN_KEY));
                                refreshing = false;
                                ILogR.D(logTag, "Refresh token success to new token: ");
                                // return success status
                                status.onStatus(accessToken != null);
                            }

                            answerPendingCallbacks(true);
                        } catch (Exception e) {
                            answerPendingCallbacks(false);
                            status.onStatus(false);
                        }
                    }

                    // RefreshTokenRequest routes its error outcomes to this hook instead of
                    // onError.
                    @Override
                    protected void onRefreshFailure(int errorCode, String error) {
                        ILogR.D(logTag, "Refresh token failure! ", error);
                        answerPendingCallbacks(false);
                        status.onStatus(false);
                    }
                });
            }
        } catch (Exception ex) {
            // This catches exceptions thrown while building or submitting either request, so
            // pending callers and status still get a failure.
            ILogR.E(logTag, "refreshToken error", ex);
            answerPendingCallbacks(false);
            status.onStatus(false);
        }
    }

    /**
     * Ends the refresh under lock, then answers the callers that getAccessToken deferred meanwhile,
     * with the new token or with a failure.
     */
    private void answerPendingCallbacks(boolean isRefreshed) {
        ArrayList<GetTokenCallback> callbacks;
        synchronized (lock) {
            refreshing = false;
            // The list is copied under lock and the callbacks are invoked outside it. A callback
            // that calls getAccessToken or starts a new refresh then sees a fresh, empty list.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (GetTokenCallback cb : callbacks) {
            if (isRefreshed) {
                // Every deferred caller receives the same rogoApiKey and accessToken values.
                cb.onAccessToken(rogoApiKey, accessToken);
            } else {
                cb.onGetTokenFailure(-1, "refresh token failure");
            }
        }
    }

    /**
     * Get api key string.
     *
     * @return the string
     */
    @Override
    public String getAuthApiKey() {
        return authApiKey;
    }

    /**
     * Get rogo api key string.
     *
     * @return the string
     */
    public String getRogoApiKey() {
        return rogoApiKey;
    }

    /**
     * Get rogo api key value string.
     *
     * @return the string
     */
    public String getRogoApiKeyValue() {
        // This returns the same field as getRogoApiKey. CloudApiHandler passes both values to
        // AddDeviceRequest.
        return rogoApiKey;
    }

    /**
     * Is authenticated boolean.
     *
     * @return the boolean
     */
    @Override
    public boolean isAuthenticated() {
        // This becomes true only with both tokens present or after completeSignIn finishes all
        // syncs, and clearAuthData resets it.
        return authenticated;
    }


    /**
     * The constant ID_TOKEN_KEY.
     */
    private static final String ID_TOKEN_KEY = "id_token";

    //Refresh token key

    /**
     * The constant REFRESH_TOKEN_KEY.
     */
    private static final String REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * The Authenticated.
     */
    private boolean authenticated;

    /**
     * The App key.
     */
    private String appKey;

    /**
     * The App key secret.
     */
    private String appKeySecret;

    /**
     * The Rogo api key.
     */
    private String rogoApiKey;

    /**
     * The Auth api key.
     */
    private String authApiKey;

    /**
     * Get stored refresh token string.
     *
     * @return the string
     */
    private String getStoredRefreshToken() {
        return refreshToken;
    }

    /**
     * The constant AUTH_PREF_FILE.
     */
    private static final String AUTH_PREF_FILE = "rogo.iot.module.rogocloudapi.authpref";
    /**
     * The constant APP_KEY_KEY.
     */
    private static final String APP_KEY_KEY = "auth_app_key";
    /**
     * The constant APP_KEY_SECRET_KEY.
     */
    private static final String APP_KEY_SECRET_KEY = "auth_app_key_secret";
    /**
     * The constant ACCESS_TOKEN_KEY.
     */
    private static final String ACCESS_TOKEN_KEY = "auth_access_token";
    /**
     * The constant REFRESH_TOKEN_STORE_KEY.
     */
    private static final String REFRESH_TOKEN_STORE_KEY = "auth_refresh_token";
    /**
     * The constant REFRESH_FAILURE_KEY.
     */
    private static final String REFRESH_FAILURE_KEY = "auth_exception_refresh_failure";
    /**
     * The constant API_KEY_KEY.
     */
    private static final String API_KEY_KEY = "auth_api_key";
    /**
     * The constant ROGO_API_KEY_KEY.
     */
    private static final String ROGO_API_KEY_KEY = "auth_rogo_api_key";
    /**
     * The constant USER_ID_KEY.
     */
    private static final String USER_ID_KEY = "auth_user_id";
    /**
     * The constant USER_EXTRA_INFO_KEY.
     */
    private static final String USER_EXTRA_INFO_KEY = "auth_user_extrainfo";
    /**
     * The constant BASE_INFO_KEY.
     */
    private static final String BASE_INFO_KEY = "auth_base_info";
    /**
     * The constant APP_INFO_KEY.
     */
    private static final String APP_INFO_KEY = "auth_app_info";
    /**
     * The constant APP_ID_KEY.
     */
    private static final String APP_ID_KEY = "auth_app_id";
    /**
     * The Lock.
     */
    private final Object lock = new Object();
    /**
     * The Refreshing.
     */
    private boolean refreshing;
    /**
     * The Access token.
     */
    private String accessToken;
    /**
     * The Refresh token.
     */
    private String refreshToken;
    /**
     * userId is set from storage, from importAuthData, or from the user extra info returned by
     * syncUserExtraInfo.
     */
    private String userId;
    /**
     * Holds the last token passed to getAccessToken. refreshToken uses it when its own
     * requestToken argument is null.
     */
    private String lastRequestToken = null;
    private IoTUserExtraInfo userExtraInfo;
    /**
     * These are callbacks deferred by getAccessToken while a refresh runs. The list is guarded by
     * lock and drained only by answerPendingCallbacks.
     */
    private final ArrayList<GetTokenCallback> pendingCallbacks;
    private IoTPreferenceUtil preferences;
    /**
     * baseInfo is read by applyApiEndpoints. It is replaced by syncBaseInfo and set to null by
     * clearAuthData.
     */
    private JSONObject baseInfo;
    private JSONObject appInfo;
    /**
     * initAesKey prepares this helper; it is called from the constructor, importAuthData and
     * completeSignIn.
     */
    private AesCrypto cryptoHelper = new AesCrypto(AesCbcConfig.transformation());

    /**
     * Gets user id.
     *
     * @return the user id
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Gets user extra info.
     *
     * @return the user extra info
     */
    @Override
    public IoTUserExtraInfo getUserExtraInfo() {
        return userExtraInfo;
    }

    /**
     * Sync user extra info.
     *
     * @param status
     */
    @Override
    public void syncUserExtraInfo(SuccessStatus status) {
        ILogR.D(logTag, "sync user extra information");

        // The request uses the accessToken field, so within completeSignIn it already carries the
        // token just received.
        IoTApiHandler.instance().callHttpRequest(new UserExtraInfoRequest(accessToken, appKey, appKeySecret) {
            @Override
            public void onResult(String response) {
                ILogR.D(logTag, "sync user extra information success");
                // The response is kept twice: parsed for in-memory use and stored raw so the
                // constructor can parse it again on the next start.
                CloudAuthHandler.this.userExtraInfo = new Gson().fromJson(response, IoTUserExtraInfo.class);
                preferences.setString(USER_EXTRA_INFO_KEY, response);
                // userId is taken from the server's extra info, replacing any earlier value, and
                // persisted.
                preferences.setString(USER_ID_KEY, CloudAuthHandler.this.userId = CloudAuthHandler.this.userExtraInfo.getUserId());
                status.onStatus(true);
            }

            @Override
            public void onError(int errorCode, String error) {
                ILogR.D(logTag, "sync user extra information failure");
                status.onStatus(false);
            }
        });
    }

    private boolean applyApiEndpoints() {
        // getJSONArray throws JSONException if the key is missing. The constructor checks with has
        // first; syncBaseInfo does not.
        JSONArray apiEndpoints = baseInfo.getJSONArray("apiEndpoints");

        for (int i = 0; i < apiEndpoints.length(); i++) {
            // Only the first entry is used, because the loop returns inside its first pass. For
            // [{"url":"a"},{"url":"b"}], apiUrl becomes "a"; an empty array returns false.
            ApiConfig.apiUrl = apiEndpoints.getJSONObject(i).getString("url");
            return true;
        }

        return false;
    }

    private void completeSignIn(TokenResponse jsonToken, AuthRequestCallback cb) {
        ILogR.D(logTag, "completeSignIn start call sync base and app info");
        // The tokens are stored before the syncs start, because syncUserExtraInfo reads the
        // accessToken field. authenticated is still false at this point.
        preferences.setString(ACCESS_TOKEN_KEY, accessToken = jsonToken.getAccessToken());
        preferences.setString(REFRESH_TOKEN_STORE_KEY, refreshToken = jsonToken.getRefreshToken());
        // The three syncs run strictly one after another through nested callbacks. Any failure
        // clears the stored data, including the tokens just saved, and stops the chain.
        syncBaseInfo((isSuccess) -> {
            if (isSuccess) {
                syncAppInfo(jsonToken.accessToken, (isSyncAppSuccess) -> {
                    if (isSyncAppSuccess) {
                        syncUserExtraInfo((isSyncUserSuccess) -> {
                            if (isSyncUserSuccess) {
                                authenticated = true;
                                initAesKey();
                                cb.onSuccess();
                            } else {
                                clearAuthData();
                                cb.onFailure(-1, "sync user extra info failure");
                            }
                        });
                    } else {
                        clearAuthData();
                        cb.onFailure(-1, "sync app info failure");
                    }
                });
            } else {
                clearAuthData();
                cb.onFailure(-1, "sync base info failure");
            }
        });
    }

    private void syncBaseInfo(SuccessStatus status) {
        ILogR.D(logTag, "sync base information");
        IoTApiHandler.instance().callHttpRequest(new BaseInfoRequest(appKey, appKeySecret) {
            @Override
            public void onResult(String response) {
                ILogR.D(logTag, "sync base information success");
                // baseInfo is assigned before applyApiEndpoints reads it. An empty apiEndpoints
                // array makes this sync, and so the sign-in, fail.
                CloudAuthHandler.this.baseInfo = new JSONObject(response);
                preferences.setString(BASE_INFO_KEY, response);
                status.onStatus(applyApiEndpoints());
            }

            @Override
            public void onError(int errorCode, String error) {
                ILogR.D(logTag, "sync base information failure");
                status.onStatus(false);
            }
        });
    }

    /**
     * jsonToken here is the raw access token string from the TokenResponse, not a JSON object.
     */
    private void syncAppInfo(String jsonToken, SuccessStatus status) {
        ILogR.D(logTag, "sync app information");
        IoTApiHandler.instance().callHttpRequest(new AppInfoRequest(jsonToken, appKey, appKeySecret) {
            @Override
            public void onResult(String response) {
                ILogR.D(logTag, "sync app information success");
                CloudAuthHandler.this.appInfo = new JSONObject(response);
                preferences.setString(APP_INFO_KEY, response);
                status.onStatus(true);
            }

            @Override
            public void onError(int errorCode, String error) {
                ILogR.D(logTag, "sync app information failure");
                status.onStatus(false);
            }
        });
    }

    /**
     * Sign in.
     *
     * @param authCode the auth code
     * @param callback the callback
     */
    @Override
    public void signIn(String authCode, AuthRequestCallback callback) {
        // This uses the same request type as refreshToken's first path, with the auth code in
        // place of the refresh token and true instead of false as the last argument.
        IoTApiHandler.instance().callHttpRequest(new AuthTokenRequest(authCode, appKey, appKeySecret, true) {
            @Override
            protected void onTokenResponse(TokenResponse jsonToken) {
                completeSignIn(jsonToken, callback);
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onFailure(errorCode, error);
            }
        });
    }

    /**
     * Sign in.
     *
     * @param email    the email
     * @param password the password
     * @param callback the callback
     */
    @Override
    public void signIn(String tenantId, String email, String password, String userId, AuthRequestCallback callback) {
        // On success, the password sign-in goes through the same completeSignIn chain as the
        // code-based sign-in.
        IoTApiHandler.instance().callHttpRequest(new PasswordSignInRequest(appKey, appKeySecret, tenantId, email, password, userId) {
            @Override
            protected void onTokenResponse(TokenResponse jsonToken) {
                completeSignIn(jsonToken, callback);
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onFailure(errorCode, error);
            }
        });
    }

    /**
     * Sign up.
     *
     * @param email    the email
     * @param password the password
     * @param callback the callback
     */
    @Override
    public void signUp(String email, String password, String name, String tenantId, AuthRequestCallback callback) {
        // Sign-up only reports the outcome. It stores no tokens and does not sign the user in.
        IoTApiHandler.instance().callHttpRequest(new SignUpRequest(appKey, appKeySecret, email, password, name, tenantId) {
            @Override
            protected void onSignUpResult(boolean success) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(-1, "sign up failure");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onFailure(errorCode, error);
            }
        });
    }

    /**
     * Forgot.
     *
     * @param email    the email
     * @param callback the callback
     */
    @Override
    public void forgot(String email, AuthRequestCallback callback) {
        // This only reports whether the reset was sent; no auth state changes.
        IoTApiHandler.instance().callHttpRequest(new ForgotPasswordRequest(appKey, appKeySecret, email) {
            @Override
            protected void onForgotSent() {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onFailure(errorCode, error);
            }
        });
    }

    /**
     * Update password or verify account.
     *
     * @param password   the password
     * @param requestKey the request key
     * @param callback   the callback
     */
    @Override
    public void updatePasswordOrVerifyAccount(String password, String requestKey, AuthRequestCallback callback) {
        // A successful update returns tokens, and the user is then signed in through
        // completeSignIn.
        IoTApiHandler.instance().callHttpRequest(new UpdatePasswordRequest(appKey, appKeySecret, password, requestKey) {
            @Override
            protected void onTokenResponse(TokenResponse jsonToken) {
                completeSignIn(jsonToken, callback);
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onFailure(errorCode, error);
            }
        });
    }

    /**
     * Sign out.
     *
     * @param callback the callback
     */
    @Override
    public void signOut(AuthRequestCallback callback) {
        ILogR.D(logTag, "signOut");
        // Sign-out is local only: the stored data is cleared without any server request, and the
        // callback is optional.
        clearAuthData();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * This removes the stored app key and secret but leaves appKey, appKeySecret, rogoApiKey,
     * authApiKey and userId in memory, so requests sent later in this run still carry them.
     */
    private void clearAuthData() {
        preferences.removePropertie(API_KEY_KEY);
        preferences.removePropertie(ROGO_API_KEY_KEY);
        preferences.removePropertie(ACCESS_TOKEN_KEY);
        preferences.removePropertie(REFRESH_TOKEN_STORE_KEY);
        preferences.removePropertie(USER_ID_KEY);
        preferences.removePropertie(APP_KEY_KEY);
        preferences.removePropertie(APP_KEY_SECRET_KEY);
        preferences.removePropertie(BASE_INFO_KEY);
        preferences.removePropertie(APP_INFO_KEY);
        preferences.removePropertie(USER_EXTRA_INFO_KEY);

        this.authenticated = false;
        this.accessToken = null;
        this.refreshToken = null;
        this.baseInfo = null;
        this.appInfo = null;
    }

    @Override
    public <T> T getAppInfo(Class<T> clazz) {
        // Returns null before the first app info sync and after clearAuthData. Otherwise the held
        // JSON is re-serialized and decoded into clazz.
        if (appInfo != null) {
            return new Gson().fromJson(appInfo.toString(), clazz);
        }
        return null;
    }

    public JSONObject getAppInfoJson() {
        // Callers receive the same JSONObject instance the handler holds.
        return appInfo;
    }

    private void initAesKey() {
        // init receives the same fixed IV and the same two fixed strings on every call.
        byte[] iv = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

        cryptoHelper.init(iv, "password", "salt");
        ILogR.D(logTag, "initAESKey Success");
    }
}
