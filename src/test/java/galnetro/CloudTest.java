/*
 * Shared fixture for the cloud tests, plus helpers that turn the library's callbacks into futures
 * a test can wait on. Static state such as ApiConfig.apiUrl and ApiEndpoints.baseUrl is reset in
 * start, because it would otherwise carry over between tests. Result implements every callback
 * interface the tests pass, so one type serves calls that answer with nothing, a boolean status, a
 * token or a parsed value. signedUp and signedIn chain the common setup steps and fail the test if
 * either step is refused.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import cloud.CloudServerStandIn;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * Each test starts a fresh cloud stand-in and a clean preference store, and builds the handlers
 * as a caller does.
 */
abstract class CloudTest {
    static final String APP_KEY = "app-key";
    static final String APP_SECRET = "app-secret";
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "s3cret";

    CloudServerStandIn cloud;
    CloudAuthHandler auth;
    CloudApiHandler api;

    static class Lamp extends IoTBaseEntity {
        String id;
        int type;
        int version;
        boolean device;
    }

    /** The failure a callback reported. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Any callback of the library, completed by its first answer. */
    static class Result<T> extends CompletableFuture<T> implements RequestCallback<T>, AuthRequestCallback, SuccessStatus,
            GetTokenCallback, GetTokenFromLoginTokenCallback {
        public void onSuccess(T result) {
            complete(result);
        }

        public void onSuccess() {
            complete(null);
        }

        /**
         * The unchecked casts hold only when the test declares T to match the callback: Boolean
         * for onStatus and String for the token callbacks; a mismatch shows up as a
         * ClassCastException only where the value is used.
         */
        @SuppressWarnings("unchecked")
        public void onStatus(boolean isSuccess) {
            complete((T) Boolean.valueOf(isSuccess));
        }

        @SuppressWarnings("unchecked")
        public void onAccessToken(String key, String accessToken) {
            complete((T) accessToken);
        }

        @SuppressWarnings("unchecked")
        public void onAccessToken(String accessToken) {
            complete((T) accessToken);
        }

        public void onFailure(int errorCode, String message) {
            completeExceptionally(new Failure(errorCode, message));
        }

        /**
         * Token failures take the same path as other failures, so failure() handles both the same
         * way.
         */
        public void onGetTokenFailure(int errorCode, String errorDesc) {
            onFailure(errorCode, errorDesc);
        }

        T value() throws Exception {
            // The ten-second limit turns a callback that never fires into a TimeoutException
            // instead of a hung test.
            return get(10, TimeUnit.SECONDS);
        }

        Failure failure() {
            // get wraps the Failure from onFailure in an ExecutionException, so its cause is
            // unwrapped; a timeout throws TimeoutException instead and fails this assertion.
            ExecutionException e = assertThrows(ExecutionException.class, this::value);
            return (Failure) e.getCause();
        }
    }

    @BeforeEach
    void start() throws IOException {
        // Deleting the file before the handlers are built keeps any app key or session saved by an
        // earlier test from being restored; a missing file is simply not deleted.
        new File("rogo.iot.module.rogocloudapi.authpref.properties").delete();
        ApiConfig.apiUrl = null;
        cloud = new CloudServerStandIn(APP_KEY, APP_SECRET);
        // The server takes a free port each time it starts, so the base URL must be set before the
        // handlers are created.
        ApiEndpoints.baseUrl = cloud.baseUrl();
        auth = new CloudAuthHandler(APP_KEY, APP_SECRET);
        api = new CloudApiHandler(auth);
    }

    @AfterEach
    void stop() {
        cloud.stop();
    }

    /** The API answers a call made with the stored access token. */
    static void assertApiAccepts(CloudApiHandler api) throws Exception {
        Result<String> raw = new Result<>();
        // With no entities stored for the user, the server answers an empty JSON array, while a
        // missing or refused token would give 401 instead.
        api.callApiGet("entities/1", String.class, raw);
        assertEquals("[]", raw.value());
    }

    void signedUp() throws Exception {
        Result<Void> signUp = new Result<>();
        auth.signUp(EMAIL, PASSWORD, "Ann", "home", signUp);
        signUp.value();
    }

    void signedIn() throws Exception {
        signedUp();
        Result<Void> signIn = new Result<>();
        auth.signIn("home", EMAIL, PASSWORD, null, signIn);
        signIn.value();
    }
}
