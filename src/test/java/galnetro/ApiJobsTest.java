/*
 * Drives CloudApiHandler against the cloud, auth and api that CloudTest sets up, and checks each
 * Result through value() or failure(). It covers typed and raw generic calls, the entity and
 * device requests, a caller's own IoTHttpRequest with each method and body, and
 * IoTHttpRequestQueue. Several tests expire the access tokens to force a refresh. Others swap in
 * the refresh token "revoked" through importAuthData to make that refresh fail. Calls through api
 * must answer in issue order, while queue answers arrive on the "main" thread in pairs that can
 * swap, which next sorts away.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

class ApiJobsTest extends CloudTest {

    /** A caller's own request. */
    static class CallerRequest extends IoTHttpRequest {
        /**
         * Set by onResult or onError; the test reads the answer through value() or failure().
         */
        final Result<String> result = new Result<>();

        public void onResult(String response) {
            result.complete(response);
        }

        public void onError(int code, String message) {
            result.onFailure(code, message);
        }
    }

    @Test
    void genericCallsTypedAndRawAndAnExpiredTokenIsRefreshed() throws Exception {
        signedIn();
        Result<Lamp> posted = new Result<>();
        // The path is taken under the API url with a raw JSON body, and the answer is read into
        // Lamp.
        api.callApiPost("entities/1", "{\"id\":\"lamp-1\"}", Lamp.class, posted);
        assertEquals("lamp-1", posted.value().id);
        String oldToken = auth.getStoredAccessToken();
        // The expiry makes the next call's first attempt fail, so it can only succeed after a
        // refresh; the changed stored token checked below proves that the refresh took place.
        cloud.expireAccessTokens();
        Result<String> raw = new Result<>();
        // With String.class, the test expects the raw answer body back as text, which it then
        // parses itself.
        api.callApiGet("entities/1/lamp-1", String.class, raw);
        assertEquals("lamp-1", new JSONObject(raw.value()).getString("id"));
        assertNotEquals(oldToken, auth.getStoredAccessToken());
    }

    @Test
    void failedRefreshReachesTheCallerAndLaterCallsRun() throws Exception {
        signedIn();
        // Keeps the user and access token but sets the refresh token to "revoked", with no auth
        // API key and apiKey "api-key", so the forced refresh is refused.
        auth.importAuthData(auth.getUserId(), auth.getStoredAccessToken(), "revoked", null, "api-key", APP_KEY, APP_SECRET);
        cloud.expireAccessTokens();
        Result<String> raw = new Result<>();
        api.callApiGet("entities/1", String.class, raw);
        // The refused refresh reaches this caller's onFailure with the message "refresh token
        // failure".
        assertEquals("refresh token failure", raw.failure().getMessage());
        cloud.putConfig("theme", new JSONObject().put("color", "blue"));
        Result<Map> config = new Result<>();
        // A later call must still complete, which shows that a failed refresh does not block the
        // requests after it.
        api.callApiGetCloudConfig("theme", null, Map.class, config);
        assertEquals("blue", config.value().get("color"));
    }

    @Test
    void cloudConfigOfAKey() throws Exception {
        cloud.putConfig("theme", new JSONObject().put("color", "blue"));
        Result<Map> config = new Result<>();
        api.callApiGetCloudConfig("theme", "dark", Map.class, config);
        // The handler gives back the content of the answer's "config" as the Map, so it equals
        // {color: blue}, even though keyOptions "dark" was sent.
        assertEquals(Map.of("color", "blue"), config.value());
        Result<Map> missing = new Result<>();
        api.callApiGetCloudConfig("none", null, Map.class, missing);
        // A key with no config makes the cloud answer 404, and that code reaches onFailure
        // unchanged.
        assertEquals(404, missing.failure().code);
    }

    @Test
    void entitiesAndDevices() throws Exception {
        signedIn();
        Result<Lamp> device = new Result<>();
        api.callApiAddDevice("hub-1", 2, Lamp.class, device);
        assertTrue(device.value().device);
        Result<Lamp> added = new Result<>();
        api.callApiAddEntity("lamp-1", 1, Lamp.class, added);
        // The add answers the stored entity, whose type is the one in the path.
        assertEquals(1, added.value().type);
        Result<Lamp> updated = new Result<>();
        api.callApiUpdateEntity("lamp-1", 1, Lamp.class, updated);
        // Adding gives version 1 and each update adds one, so a single update gives 2; the read
        // below must see that stored version.
        assertEquals(2, updated.value().version);
        Result<Lamp> read = new Result<>();
        api.callApiGetEntity("lamp-1", 1, Lamp.class, read);
        assertEquals(2, read.value().version);
        Result<Collection<Lamp>> list = new Result<>();
        api.callApiGetEntities(2, Lamp.class, list);
        // hub-1 was added as type 2, so listing type 2 yields it first.
        assertEquals("hub-1", list.value().iterator().next().id);
        Result<Lamp> deleted = new Result<>();
        api.callApiDeleteEntity("lamp-1", 1, Lamp.class, deleted);
        // Delete answers the removed entity, and a later read of it fails with 404.
        assertEquals("lamp-1", deleted.value().id);
        Result<Lamp> gone = new Result<>();
        api.callApiGetEntity("lamp-1", 1, Lamp.class, gone);
        assertEquals(404, gone.failure().code);
    }

    @Test
    void callersOwnRequestsWithEachMethodBodyAndHeaders() throws Exception {
        signedIn();
        String token = auth.getStoredAccessToken();
        // A caller's own request gets a full URL, because only ApiRequest subclasses resolve paths
        // under ApiConfig.apiUrl.
        String entity = ApiConfig.apiUrl + "entities/1/lamp-1";
        HashMap<String, String> form = new HashMap<>(Map.of("id", "lamp-1"));
        CallerRequest post = new CallerRequest();
        api.callHttpRequest(post.addUrl(ApiConfig.apiUrl + "entities/1").addPostFormBody(form).addBearerToken(token));
        // A new entity posted as a form starts at version 1.
        assertEquals(1, new JSONObject(post.result.value()).getInt("version"));
        CallerRequest patch = new CallerRequest();
        api.callHttpRequest(patch.addUrl(entity).addPatchBody("{\"name\":\"desk\"}").addBearerToken(token));
        assertEquals("desk", new JSONObject(patch.result.value()).getString("name"));
        CallerRequest delete = new CallerRequest();
        api.callHttpRequest(delete.addUrl(entity).addDeleteBody("{}").addBearerToken(token));
        // Only success is required of the delete; its body is not checked.
        delete.result.value();
        CallerRequest get = new CallerRequest();
        // The caller sets the app key pair itself, and the app info must name the signed-in EMAIL
        // as userEmail.
        api.callHttpRequest(get.addUrl(ApiEndpoints.appInfoUrl).addHeader("x-appkey", APP_KEY)
                .addHeader("x-appsecret", APP_SECRET).addBearerToken(token));
        assertEquals(EMAIL, new JSONObject(get.result.value()).getString("userEmail"));
    }

    @Test
    void refusedAnswerKeepsItsCodeAndBody() throws Exception {
        CallerRequest request = new CallerRequest();
        api.callHttpRequest(request.addUrl(ApiEndpoints.appInfoUrl).addHeader("x-appkey", "wrong").addHeader("x-appsecret", "x"));
        Failure failure = request.result.failure();
        assertEquals(403, failure.code);
        // The failure message carries the raw error body, a JSON object whose "message" explains
        // the 403.
        assertEquals("wrong app key", new JSONObject(failure.getMessage()).getString("message"));
    }

    @Test
    void nullClassOrMissingBodyFailsAtOnce() throws Exception {
        Result<String> get = new Result<>();
        // A null result class fails with code -1.
        api.callApiGet("entities/1", null, get);
        assertEquals(-1, get.failure().code);
        Result<String> post = new Result<>();
        api.callApiPost("entities/1", "{}", null, post);
        assertEquals(-1, post.failure().code);
        CallerRequest noBody = new CallerRequest();
        // A null POST body fails with the message "body is null".
        api.callHttpRequest(noBody.addUrl(ApiEndpoints.appInfoUrl).addPostBody(null));
        assertEquals("body is null", noBody.result.failure().getMessage());
        CallerRequest badUrl = new CallerRequest();
        // A URL with no scheme fails with -1 rather than an HTTP status.
        api.callHttpRequest(badUrl.addUrl("no-scheme/entities"));
        assertEquals(-1, badUrl.result.failure().code);
        CallerRequest next = new CallerRequest();
        // A genuine 403 right after these failures shows that the handler still sends requests.
        api.callHttpRequest(next.addUrl(ApiEndpoints.appInfoUrl).addHeader("x-appkey", "wrong").addHeader("x-appsecret", "x"));
        assertEquals(403, next.result.failure().code);
    }

    @Test
    void requestsRunOneAtATimeInOrder() throws Exception {
        signedIn();
        List<String> order = java.util.Collections.synchronizedList(new ArrayList<>());
        List<Result<Lamp>> results = new ArrayList<>();
        // Five adds go out back to back, and the onSuccess override logs each id as its answer
        // arrives.
        for (int i = 0; i < 5; i++) {
            String id = "lamp-" + i;
            Result<Lamp> result = new Result<>() {
                public void onSuccess(Lamp lamp) {
                    order.add(lamp.id);
                    complete(lamp);
                }
            };
            results.add(result);
            api.callApiAddEntity(id, 1, Lamp.class, result);
        }
        for (Result<Lamp> result : results) result.value();
        // Answers must come in issue order, lamp-0 to lamp-4, since requests run one at a time.
        assertEquals(List.of("lamp-0", "lamp-1", "lamp-2", "lamp-3", "lamp-4"), order);
    }

    @Test
    void queuedRequestsAnswerOnTheMainThreadAndRefreshOn401() throws Exception {
        signedIn();
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // With the empty name, each answer is recorded as the thread name plus the answer's id, or
        // as "error" plus the code.
        IoTHttpRequestQueue queue = answering("", answers);
        String token = auth.getStoredAccessToken();
        String entities = ApiConfig.apiUrl + "entities/1";
        queue.post(entities, "{\"id\":\"lamp-1\"}", token);
        queue.postForm(entities, new HashMap<>(Map.of("id", "lamp-2")), token);
        queue.patch(entities + "/lamp-1", "{\"name\":\"desk\"}", token);
        queue.delete(entities + "/lamp-2", token);
        // Sorted, the four answers read lamp-1 twice (the POST and the PATCH) and lamp-2 twice
        // (the form POST and the DELETE), all on "main".
        assertEquals(List.of("main lamp-1", "main lamp-1", "main lamp-2", "main lamp-2"), next(answers, 4));
        cloud.expireAccessTokens();
        // The token is now expired, so this GET only answers after a refresh triggered by the 401.
        queue.get(entities + "/lamp-1", token);
        assertEquals("main lamp-1", answers.poll(10, TimeUnit.SECONDS));

        // A request that another instance dispatches still answers its own instance after a refresh.
        token = auth.getStoredAccessToken();
        cloud.expireAccessTokens();
        // Base info answers carry no "id", so optString gives "" and the answer reads "other main
        // ".
        answering("other ", answers).get(ApiEndpoints.baseInfoUrl, APP_KEY, APP_SECRET);
        queue.get(entities + "/lamp-1", token);
        assertEquals(List.of("main lamp-1", "other main "), next(answers, 2));

        // When the refresh fails, the expired request and the one waiting behind it both get an error.
        auth.importAuthData(auth.getUserId(), token, "revoked", null, "api-key", APP_KEY, APP_SECRET);
        queue.get(entities + "/lamp-1", token);
        queue.get(entities + "/lamp-2", token);
        // Both answers report -1 rather than an HTTP status.
        assertEquals(List.of("error -1", "error -1"), next(answers, 2));
    }

    /** The next n answers, sorted: a result is posted after the next request has started, so two may swap. */
    static List<String> next(LinkedBlockingQueue<String> answers, int n) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // String.valueOf turns a timed-out poll's null into "null", so a missing answer fails the
        // comparison instead of throwing.
        for (int i = 0; i < n; i++) got.add(String.valueOf(answers.poll(10, TimeUnit.SECONDS)));
        // Natural String order puts "error", "main" and "other" answers in a fixed order whatever
        // their arrival.
        got.sort(null);
        return got;
    }

    static IoTHttpRequestQueue answering(String name, LinkedBlockingQueue<String> answers) {
        return new IoTHttpRequestQueue() {
            protected void onResult(String response) {
                // optString gives "" when the answer has no id; an answer that is not a JSON
                // object makes the JSONObject constructor throw.
                answers.add(name + Thread.currentThread().getName() + " " + new JSONObject(response).optString("id"));
            }

            protected void onError(int code, String message) {
                answers.add(name + "error " + code);
            }
        };
    }
}
