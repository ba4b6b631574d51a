/*
 * Drives the Accounts plugin through HostActivity, which runs each action as the JS bridge would
 * and returns the recorded PluginResult, so the tests see the status and message the page would
 * get. The helper ok asserts success and parses a JSON object reply, while assertError pins both
 * the error status and the exact message text. The tests cover the generic actions keyed by
 * account type and name, and the actions ending in WA that keep tokens, profile data and a
 * database key under the Security type. They end with one validation error for each argument.
 */
package com.welrofen.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.galvotec.offline.HostActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * getStatus returns an int, so the expected Status values are compared as ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private HostActivity host;

    @Before
    public void startApp() {
        // A fresh HostActivity for each test gives it its own list of recorded results.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private PluginResult exec(String action, Object... args) {
        return host.exec("Accounts", action, args);
    }

    /**
     * Returns null when the reply is not JSON, so callers that read fields from it rely on the
     * action answering with a JSON object.
     */
    private JSONObject ok(String action, Object... args) throws Exception {
        PluginResult result = exec(action, args);
        assertEquals(result.getMessage(), OK, result.getStatus());
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON ? new JSONObject(result.getMessage()) : null;
    }

    /**
     * The action name labels both assertions, so a failure in the long list below shows which call
     * answered wrongly.
     */
    private void assertError(String message, String action, Object... args) {
        PluginResult result = exec(action, args);
        assertEquals(action, ERROR, result.getStatus());
        assertEquals(action, message, result.getStrMessage());
    }

    @Test
    public void addCreatesTheAccountOnce() throws Exception {
        JSONObject account = ok("add", "mail", "ann", "secret");
        assertEquals("ann", account.getString("name"));
        assertEquals("mail", account.getString("type"));
        // A second add with the same type and name is refused even with a different password.
        assertError("Account with username already exists!", "add", "mail", "ann", "other");
    }

    @Test
    public void getByTypeListsOnlyThatType() throws Exception {
        ok("add", "mail", "ann", "p");
        ok("add", "mail", "bob", "p");
        ok("add", "chat", "cid", "p");
        JSONArray accounts = new JSONArray(exec("getByType", "mail").getMessage());
        assertEquals(2, accounts.length());
        // Index 1 is bob, so the list is expected in the order the accounts were added, with the
        // chat account left out.
        assertEquals("bob", accounts.getJSONObject(1).getString("name"));
        assertEquals("mail", accounts.getJSONObject(1).getString("type"));
    }

    @Test
    public void removeDeletesTheAccount() throws Exception {
        ok("add", "mail", "ann", "p");
        assertEquals(OK, exec("remove", "mail", "ann").getStatus());
        assertEquals(0, new JSONArray(exec("getByType", "mail").getMessage()).length());
        // After removal the type lists nothing, and a second remove of the same account fails as
        // an unknown account.
        assertError("Invalid account", "remove", "mail", "ann");
    }

    @Test
    public void authTokenComesBack() throws Exception {
        ok("add", "mail", "ann", "p");
        ok("setAuthToken", "mail", "ann", "oauth", "token-1");
        assertEquals("token-1", ok("peekAuthToken", "mail", "ann", "oauth").getString("value"));
    }

    @Test
    public void userDataComesBack() throws Exception {
        ok("add", "mail", "ann", "p");
        ok("setUserData", "mail", "ann", "colour", "green");
        assertEquals("green", ok("getUserData", "mail", "ann", "colour").getString("value"));
    }

    @Test
    public void getAuthTokenIsNotImplemented() throws Exception {
        // The action succeeds but answers an empty JSON object carrying no token.
        assertEquals(0, ok("getAuthToken", "mail", "ann").length());
    }

    @Test
    public void appUserIsSavedUnderTheAppLabelAndFetched() throws Exception {
        JSONObject account = ok("saveUserWA", "ann", "oauth-1", "refresh-1");
        assertEquals("ann", account.getString("name"));
        // App users go under the Security type, the same account type that the manifest's
        // authenticator declares.
        assertEquals("Security", account.getString("type"));
        // The last argument is the string true, which fetchWA hands back as a JSON boolean.
        ok("saveUserDataWA", "ann", "u1", "u2", "c3", "true");
        // Saving the same login again replaces the OAuth token, keeps the profile saved above and
        // adds no second account.
        ok("saveUserWA", "ann", "oauth-2", "refresh-2");

        JSONObject user = ok("fetchWA", "ann");
        assertEquals("oauth-2", user.getString("oauthToken"));
        assertEquals("u1", user.getString("userId"));
        assertEquals("u2", user.getString("loggedUserId"));
        assertEquals("c3", user.getString("contactId"));
        assertEquals(Boolean.TRUE, user.get("rightTasks"));
        assertEquals(1, new JSONArray(exec("getByType", "Security").getMessage()).length());
    }

    @Test
    public void appUserDbKeyIsRandomAndReplaceable() throws Exception {
        ok("saveUserWA", "ann", "oauth", "refresh");
        // A key exists right after saveUserWA without any saveUserDbKeyWA call, and another login
        // gets a different one.
        String made = ok("getUserDbKeyWA", "ann").getString("value");
        assertFalse(made.isEmpty());
        ok("saveUserWA", "bob", "oauth", "refresh");
        assertNotEquals(made, ok("getUserDbKeyWA", "bob").getString("value"));

        ok("saveUserDbKeyWA", "ann", "key-2");
        assertEquals("key-2", ok("getUserDbKeyWA", "ann").getString("value"));
    }

    @Test
    public void unknownActionIsRejectedByTheHost() {
        // Cordova's plugin manager answers INVALID_ACTION when the plugin's execute reports the
        // action name as unhandled.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("rename", "mail", "ann").getStatus());
    }

    @Test
    public void eachArgumentCheckAnswersItsError() throws Exception {
        // These accounts exist so that calls naming ann or wa fail only on the argument under
        // test, while bob stays unknown.
        ok("add", "mail", "ann", "p");
        ok("saveUserWA", "wa", "oauth", "refresh");

        // The messages differ between actions in wording and in trailing full stops, so each one
        // is pinned exactly as that action writes it.
        assertError("Account Type can not be null", "remove", null, "ann");
        assertError("Account can not be null", "remove", "mail", null);

        assertError("Account Type can not be null", "setAuthToken", null, "ann", "oauth", "t");
        assertError("Account can not be null", "setAuthToken", "mail", null, "oauth", "t");
        // An empty string fails the same check as null for the token type and for the token.
        assertError("authTokenType can not be null or empty", "setAuthToken", "mail", "ann", "", "t");
        assertError("authToken can not be null or empty", "setAuthToken", "mail", "ann", "oauth", "");
        // For setAuthToken the unknown-account message carries the account type after it.
        assertError("Invalid account mail", "setAuthToken", "mail", "bob", "oauth", "t");

        assertError("Account Type can not be null.", "peekAuthToken", null, "ann", "oauth");
        assertError("Account can not be null.", "peekAuthToken", "mail", null, "oauth");
        assertError("AuthTokenType can not be null or empty.", "peekAuthToken", "mail", "ann", "");
        assertError("Invalid account", "peekAuthToken", "mail", "bob", "oauth");

        assertError("Account Type can not be null", "setUserData", null, "ann", "k", "v");
        assertError("Account can not be null", "setUserData", "mail", null, "k", "v");
        assertError("Key cannot be null or empty.", "setUserData", "mail", "ann", "", "v");
        assertError("Value cannot be null or empty.", "setUserData", "mail", "ann", "k", "");
        assertError("Invalid account.", "setUserData", "mail", "bob", "k", "v");

        assertError("Account Type can not be null", "getUserData", null, "ann", "k");
        assertError("Account can not be null", "getUserData", "mail", null, "k");
        assertError("Key cannot be null or empty.", "getUserData", "mail", "ann", "");
        assertError("Invalid account.", "getUserData", "mail", "bob", "k");

        // The cast passes null as a single argument; a bare null would be taken as the whole
        // varargs array.
        assertError("Login cannot be null", "fetchWA", (Object) null);
        assertError("Account doesn't exists.", "fetchWA", "bob");

        assertError("Login cannot be null", "saveUserWA", "", "oauth", "refresh");
        assertError("OAuthToken cannot be null or empty.", "saveUserWA", "wa", "", "refresh");
        assertError("RefreshToken cannot be null or empty.", "saveUserWA", "wa", "oauth", "");

        assertError("Login cannot be null", "saveUserDataWA", "", "u", "l", "c", "true");
        assertError("userId cannot be null or empty.", "saveUserDataWA", "wa", "", "l", "c", "true");
        assertError("logged UserId cannot be null or empty.", "saveUserDataWA", "wa", "u", "", "c", "true");
        assertError("contactId cannot be null or empty.", "saveUserDataWA", "wa", "u", "l", "", "true");
        assertError("hasRightContact cannot be null or empty.", "saveUserDataWA", "wa", "u", "l", "c", "");
        assertError("Account doesn't exists.", "saveUserDataWA", "bob", "u", "l", "c", "true");

        assertError("Login cannot be null", "getUserDbKeyWA", "");
        assertError("Account doesn't exists.", "getUserDbKeyWA", "bob");

        assertError("Login cannot be null", "saveUserDbKeyWA", "", "key");
        assertError("dbKey cannot be null or empty.", "saveUserDbKeyWA", "wa", "");
        assertError("Account doesn't exists.", "saveUserDbKeyWA", "bob", "key");
    }
}
