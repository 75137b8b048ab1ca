/*
 * Tests of the login messages. requireUserLogin opens the login page, and userLoggedIn persists
 * the token and user through LoginToken and opens the backURL. userLoggedOut clears them. A
 * Facebook sign-in answers the page through app:FBLoggedIn. Tokens are built locally with a
 * base64url JSON payload holding exp, so a test can make one valid or already expired. The stored
 * state is checked both on a new LoginToken read from the app and on the LoginToken.inst()
 * singleton.
 */
package com.talritia.customer.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.facebook.login.LoginManager;
import com.talritia.customer.skeleton.login.LoginToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {
    /**
     * Opened fresh before each test by start.
     */
    private WebViewActivity activity;

    @Before
    public void start() throws Exception {
        activity = openHome();
    }

    /**
     * A session token as the backend hands it out: its payload, then its signature.
     */
    private static String token(long expiresInSeconds) throws Exception {
        // exp is in epoch seconds: now / 1000 plus expiresInSeconds, so 3600 means an hour ahead
        // and -60 means a minute ago.
        String payload = new JSONObject().put("uid", 5).put("exp", System.currentTimeMillis() / 1000 + expiresInSeconds).toString();
        // URL_SAFE, NO_WRAP and NO_PADDING give base64url text with no line breaks and no '='
        // padding; the part after the dot is fixed text.
        return Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".signature";
    }

    /**
     * The user id 5 matches the uid 5 inside the token payload.
     */
    private void logIn(String token) throws Exception {
        send(activity, "app:userLoggedIn", new JSONObject().put("session_token", token)
                .put("user", new JSONObject().put("id", 5).put("name", "Ada")).toString());
    }

    @Test
    public void loggingInSavesTheUserAndOpensTheBackUrlAndLoggingOutClearsIt() throws Exception {
        send(activity, "app:requireUserLogin", "{\"url\": \"/login\", \"backURL\": \"/offline\"}");
        assertEquals("/login", activity.getUrl());

        String token = token(3600);
        logIn(token);
        assertEquals("/offline", activity.getUrl());
        // A new LoginToken over the app reads the persisted values, separate from the singleton
        // checked below.
        LoginToken saved = new LoginToken(app());
        assertEquals(token, saved.getToken());
        assertEquals("Ada", saved.getUser().getString("name"));
        assertTrue(LoginToken.inst().isLoggedIn());
        assertEquals(5, LoginToken.inst().getUserId());

        // With isExternal, the backURL opens outside the app with session_token added; the URL
        // already has a query, so it is joined with '&'.
        send(activity, "app:requireUserLogin", "{\"isExternal\": true, \"backURL\": \"https://shop.example/cart?step=2\"}");
        assertEquals("https://shop.example/cart?step=2&session_token=" + token, shadowOf(activity).getNextStartedActivity().getDataString());

        send(activity, "app:userLoggedOut", "{}");
        assertEquals("/user_authorization", activity.getUrl());
        assertNull(new LoginToken(app()).getToken());
        assertFalse(LoginToken.inst().isLoggedIn());
    }

    @Test
    public void aStartThatRequiresLoginOpensTheLoginPageFirst() throws Exception {
        // The requireLogin and loginUrl extras make the start open the login page instead of the
        // url extra.
        Intent intent = new Intent(app(), WebViewActivity.class)
                .putExtra("url", "/offline").putExtra("requireLogin", true).putExtra("loginUrl", "/login");
        WebViewActivity started = startActivity(intent).get();
        assertEquals("/login", started.getUrl());
    }

    @Test
    public void anExpiredTokenIsNotLoggedIn() throws Exception {
        // A token that expired a minute ago is rejected, so the page goes to /user_authorization
        // and a later requireUserLogin still opens the login page.
        logIn(token(-60));

        assertEquals("/user_authorization", activity.getUrl());
        assertFalse(LoginToken.inst().isLoggedIn());
        send(activity, "app:requireUserLogin", "{\"url\": \"/login\", \"backURL\": \"/offline\"}");
        assertEquals("/login", activity.getUrl());
    }

    @Test
    public void facebookSignInAnswersWithTheUserAndACancelHidesTheLoadingScreen() throws Exception {
        send(activity, "app:requireFBLogin", "{}");
        // The sign-in is started for a result; an OK result with a token and a user id must reach
        // the page as id and access_token.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "1001"));

        JSONObject answer = fired(activity, "app:FBLoggedIn");
        assertEquals("1001", answer.getString("id"));
        assertEquals("fb-token", answer.getString("access_token"));

        // The second request shows the progress bar, and a cancelled result must hide it again,
        // since no answer event follows.
        send(activity, "app:requireFBLogin", "{}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
