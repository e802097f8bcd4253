/*
 * Starts a CloudServerStandIn that holds an app key pair and a "theme" config, and points
 * ApiEndpoints.baseUrl at it. It then signs up, signs in, prints the user id and app info, reads
 * the config, adds entity lamp-1 of type 1 and reads it back. Each asynchronous call is bridged to
 * a CompletableFuture through done or into. Each future is awaited for up to ten seconds before
 * the next call starts, so the steps run strictly in sequence.
 */
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import cloud.CloudServerStandIn;
import galnetro.ApiEndpoints;
import galnetro.CloudApiHandler;
import galnetro.CloudAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * What a caller writes: sign up and sign in, then read app info, a cloud config and an entity,
 * against the cloud stand-in of stubs/.
 */
public class Example {

    /**
     * Its fields match the keys of an entity answer, which ApiRequest reads with Gson into this
     * class by field name.
     */
    public static class Lamp extends IoTBaseEntity {
        String id;
        int type;
        int version;
    }

    public static void main(String[] args) throws Exception {
        CloudServerStandIn cloud = new CloudServerStandIn("example-app-key", "example-app-secret");
        cloud.putConfig("theme", new JSONObject().put("color", "blue").put("fontSize", 14));
        // Set before run builds the CloudAuthHandler, because that constructor derives the other
        // endpoint URLs from this base.
        ApiEndpoints.baseUrl = cloud.baseUrl();

        try {
            run();
        } finally {
            // Placed in finally so the server stops even when a step fails or a wait times out.
            cloud.stop();
        }
    }

    static void run() throws Exception {
        CloudAuthHandler auth = new CloudAuthHandler("example-app-key", "example-app-secret");
        CloudApiHandler api = new CloudApiHandler(auth);

        CompletableFuture<Void> signUp = new CompletableFuture<>();
        auth.signUp("ann@example.com", "s3cret", "Ann", "home", done(signUp));
        // Waiting here keeps sign-in from starting before the account exists; a failure or a
        // timeout is thrown from get.
        signUp.get(10, TimeUnit.SECONDS);
        CompletableFuture<Void> signIn = new CompletableFuture<>();
        auth.signIn("home", "ann@example.com", "s3cret", null, done(signIn));
        signIn.get(10, TimeUnit.SECONDS);
        System.out.println("Signed in, user id: " + auth.getUserId());
        System.out.println("App info: " + auth.getAppInfoJson());

        CompletableFuture<Map> config = new CompletableFuture<>();
        api.callApiGetCloudConfig("theme", null, Map.class, into(config));
        System.out.println("Cloud config 'theme': " + config.get(10, TimeUnit.SECONDS));

        CompletableFuture<Lamp> added = new CompletableFuture<>();
        api.callApiAddEntity("lamp-1", 1, Lamp.class, into(added));
        added.get(10, TimeUnit.SECONDS);
        CompletableFuture<Lamp> read = new CompletableFuture<>();
        api.callApiGetEntity("lamp-1", 1, Lamp.class, into(read));
        Lamp lamp = read.get(10, TimeUnit.SECONDS);
        System.out.println("Entity read back: id " + lamp.id + ", type " + lamp.type + ", version " + lamp.version);
    }

    /**
     * Success completes the future with null; failure completes it exceptionally with "code
     * message", which get rethrows wrapped in an ExecutionException.
     */
    static AuthRequestCallback done(CompletableFuture<Void> future) {
        return new AuthRequestCallback() {
            public void onSuccess() {
                future.complete(null);
            }

            public void onFailure(int errorCode, String message) {
                future.completeExceptionally(new Exception(errorCode + " " + message));
            }
        };
    }

    static <T> RequestCallback<T> into(CompletableFuture<T> future) {
        return new RequestCallback<T>() {
            public void onSuccess(T result) {
                future.complete(result);
            }

            public void onFailure(int errorCode, String message) {
                future.completeExceptionally(new Exception(errorCode + " " + message));
            }
        };
    }
}
