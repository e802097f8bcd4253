/*
 * Runs the sign-up, sign-in, token and session flows of CloudAuthHandler against the in-memory
 * server that CloudTest starts for each test, and checks both the callback answers and the state
 * the handler keeps afterwards. Most tests first reach a signed-in user through signedIn, then
 * sign out, import data or expire tokens to set up their case. Each call's answer comes through a
 * Result: value waits for success, and failure asserts an error and returns its code and message.
 * Several tests build a second CloudAuthHandler with no arguments to check what the first one
 * saved.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AuthJobsTest extends CloudTest {

    @Test
    void setUpStoresAndChecksAppKeys() {
        // The pair given to the constructor is accepted again, while the same key with a different
        // secret is refused; the no-argument handler must then read back the saved pair.
        assertTrue(auth.loadAppKey(APP_KEY, APP_SECRET));
        assertFalse(auth.loadAppKey(APP_KEY, "other"));
        CloudAuthHandler restored = new CloudAuthHandler();
        assertEquals(APP_KEY, restored.getAppKey());
        assertEquals(APP_SECRET, restored.getAppKeySecret());
    }

    @Test
    void signUpOnceOnly() throws Exception {
        Result<Void> first = new Result<>();
        auth.signUp(EMAIL, PASSWORD, "Ann", "home", first);
        // Waiting here makes the test fail if the first sign-up is refused, so the second call
        // below really meets an e-mail the server already holds.
        first.value();
        Result<Void> again = new Result<>();
        auth.signUp(EMAIL, PASSWORD, "Ann", "home", again);
        // The server answers 409 for an e-mail already in its user map, and the handler is
        // expected to pass that code to onFailure unchanged.
        assertEquals(409, again.failure().code);
    }

    @Test
    void signInWithPasswordSyncsUserAndAppInfo() throws Exception {
        assertFalse(auth.isAuthenticated());
        signedIn();
        // session also issues fresh tokens as a side effect, but only its userId is read here, and
        // the server fixes that at sign-up.
        String userId = cloud.session(EMAIL).getString("userId");
        assertTrue(auth.isAuthenticated());
        assertEquals(userId, auth.getUserId());
        assertEquals(userId, auth.getUserExtraInfo().getUserId());
        assertEquals(EMAIL, auth.getAppInfoJson().getString("userEmail"));
        assertEquals(APP_KEY, auth.getAppInfo(Map.class).get("appKey"));
        // Sign-in is expected to fetch the base info, whose one endpoint is the server's base URL
        // plus api/, and keep it in the static ApiConfig.apiUrl.
        assertEquals(cloud.baseUrl() + "api/", ApiConfig.apiUrl);
    }

    @Test
    void wrongPasswordOrUnknownEmailFails() throws Exception {
        signedIn();
        auth.signOut(null);
        Result<Void> wrongPassword = new Result<>();
        auth.signIn("home", EMAIL, "wrong", null, wrongPassword);
        // The server gives the same 400 for a wrong password and for an unknown e-mail, so both
        // cases are checked against that one code.
        assertEquals(400, wrongPassword.failure().code);
        Result<Void> unknown = new Result<>();
        auth.signIn("home", "bob@example.com", PASSWORD, null, unknown);
        assertEquals(400, unknown.failure().code);
        assertFalse(auth.isAuthenticated());
    }

    @Test
    void refusedSignInDoesNotBlockTheNextOne() throws Exception {
        signedUp();
        Result<Void> wrong = new Result<>();
        auth.signIn("home", EMAIL, "wrong", null, wrong);
        // Waiting for the refusal before the second call keeps the two sign-ins from overlapping,
        // so only the state left by a failed attempt is tested.
        wrong.failure();
        Result<Void> right = new Result<>();
        auth.signIn("home", EMAIL, PASSWORD, null, right);
        right.value();
        assertTrue(auth.isAuthenticated());
    }

    @Test
    void signInWithAuthorizationCode() throws Exception {
        signedIn();
        auth.signOut(null);
        Result<Void> signIn = new Result<>();
        // code registers a one-use code for the e-mail, which the server's exchangetoken route
        // turns into tokens under the authorization_code grant.
        auth.signIn(cloud.code(EMAIL), signIn);
        signIn.value();
        assertTrue(auth.isAuthenticated());
        assertEquals(cloud.session(EMAIL).getString("userId"), auth.getUserId());
    }

    @Test
    void forgotThenNewPasswordSignsIn() throws Exception {
        signedIn();
        auth.signOut(null);
        Result<Void> forgot = new Result<>();
        auth.forgot(EMAIL, forgot);
        forgot.value();
        Result<Void> update = new Result<>();
        // Sign-up and the reset mail each store a request key for the e-mail; either one works,
        // because verify accepts any key not used yet and consumes only the one sent.
        auth.updatePasswordOrVerifyAccount("new-pass", cloud.requestKey(EMAIL), update);
        update.value();
        // The verify route answers with fresh tokens, so setting the new password is expected to
        // sign the user in as well.
        assertTrue(auth.isAuthenticated());
        Result<Void> signIn = new Result<>();
        auth.signIn("home", EMAIL, "new-pass", null, signIn);
        signIn.value();
    }

    @Test
    void accessTokenIsReadAndRefreshedWithTheAppKeyPair() throws Exception {
        signedIn();
        Result<String> token = new Result<>();
        auth.getAccessToken(null, token);
        assertEquals(auth.getStoredAccessToken(), token.value());
        Result<String> refreshed = new Result<>();
        auth.refreshAccessToken(null, refreshed);
        // Each refresh gets a new random UUID from the server, so the old and new tokens differ.
        assertNotEquals(token.value(), refreshed.value());
        assertEquals(refreshed.value(), new CloudAuthHandler().getStoredAccessToken());
        // After this the server answers 401 to every earlier access token, so the API check below
        // passes only if refreshToken stored a newly issued one.
        cloud.expireAccessTokens();
        Result<Boolean> status = new Result<>();
        auth.refreshToken(null, status);
        assertTrue(status.value());
        assertApiAccepts(api);

        // The refresh token is replaced with one the server never issued, and no auth API key is
        // given, so the next refresh is refused.
        auth.importAuthData(auth.getUserId(), auth.getStoredAccessToken(), "revoked", null, "api-key", APP_KEY, APP_SECRET);
        Result<Boolean> failed = new Result<>();
        auth.refreshToken(null, failed);
        Result<String> waiting = new Result<>();
        auth.getAccessToken(null, waiting);
        assertFalse(failed.value());
        // getAccessToken is called before waiting on the failed refresh and is expected to report
        // that failure with this fixed message.
        assertEquals("refresh token failure", waiting.failure().getMessage());
    }

    @Test
    void loginTokenGivesAnAccessTokenTheApiAccepts() throws Exception {
        signedIn();
        auth.signOut(null);
        Result<String> token = new Result<>();
        auth.getAccessTokenByLoginToken(cloud.code(EMAIL), token);
        String accessToken = token.value();
        assertEquals(auth.getStoredAccessToken(), accessToken);
        assertApiAccepts(api);

        Result<String> unknown = new Result<>();
        auth.getAccessTokenByLoginToken("no-such-token", unknown);
        // A login token the server never issued is refused with 400, and that code is expected to
        // reach the callback.
        assertEquals(400, unknown.failure().code);
    }

    @Test
    void importedSessionIsUsedAndRefreshedWithTheAuthApiKey() throws Exception {
        signedIn();
        JSONObject session = cloud.session(EMAIL);
        auth.signOut(null);
        // The session was issued outside the handler, so userId is passed as null and
        // syncUserExtraInfo below is expected to fill it in.
        auth.importAuthData(null, session.getString("access_token"), session.getString("refresh_token"),
                session.getString("authApiKey"), "api-key", APP_KEY, APP_SECRET);
        assertTrue(auth.isAuthenticated());
        // authApiKey is a fresh UUID for each server, so equality shows the imported key is kept
        // as given.
        assertEquals(cloud.authApiKey, auth.getAuthApiKey());
        assertEquals("api-key", auth.getRogoApiKey());
        Result<Boolean> synced = new Result<>();
        auth.syncUserExtraInfo(synced);
        assertTrue(synced.value());
        assertEquals(session.getString("userId"), auth.getUserId());

        Result<Boolean> refreshed = new Result<>();
        auth.refreshToken(null, refreshed);
        assertTrue(refreshed.value());
        assertNotEquals(session.getString("access_token"), auth.getStoredAccessToken());
    }

    @Test
    void newHandlerRestoresTheSavedSession() throws Exception {
        signedIn();
        // Clearing the static URL left by sign-in makes the API check below depend on what the
        // restored handlers recover themselves.
        ApiConfig.apiUrl = null;
        CloudAuthHandler restored = new CloudAuthHandler();
        CloudApiHandler restoredApi = new CloudApiHandler(restored);
        assertTrue(restored.isAuthenticated());
        assertEquals(auth.getUserId(), restored.getUserId());
        assertEquals(auth.getUserId(), restored.getUserExtraInfo().getUserId());
        assertEquals(EMAIL, restored.getAppInfoJson().getString("userEmail"));
        assertApiAccepts(restoredApi);
    }

    @Test
    void signOutClearsTheSession() throws Exception {
        signedIn();
        Result<Void> signOut = new Result<>();
        auth.signOut(signOut);
        signOut.value();
        assertFalse(auth.isAuthenticated());
        assertNull(auth.getStoredAccessToken());
        // A new handler reads the saved store, so sign-out must clear the saved session as well as
        // the in-memory one.
        assertFalse(new CloudAuthHandler().isAuthenticated());
    }
}
