/*
 * Robolectric tests of the Facebook wrapper. They cover login through a started login screen whose
 * result the test supplies, the getters that answer from the logged-in account, logout, and event
 * and purchase logging checked through the AppEvents log. Each test inits the wrapper and logs out
 * first, so no session carries over between tests.
 */
package com.beldavel.LLFacebookManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldavel.Answers;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LLFacebookManagerTest {
    /**
     * Account data the login screen hands back on success: id, names, an email and a one-entry
     * friend list.
     */
    private static final String ACCOUNT = "{\"id\":\"10\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
        + "\"email\":\"ann@example.test\",\"friends\":[{\"id\":\"11\",\"name\":\"Bob\"}]}";
    private LLActivity game;
    private final Answers login = new Answers();

    @Before
    public void startApp() throws Exception {
        game = TestApp.start();
        LLFacebookManager.LLFacebookInit("game", "game", "1234");
        // A null callback is accepted here, so the reset logout has nobody to tell.
        LLFacebookManager.LLFacebookLogout(null);
    }

    /** Answers the login screen that the SDK started, as the user would. */
    private void answerLogin(int resultCode, Intent data) {
        // Takes the activity the wrapper started for a result and returns the given code and
        // intent to the game activity, then idles so the resulting callbacks run.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(started.intent, resultCode, data);
        TestApp.idle();
    }

    @Test
    public void loginSucceedsWithTheTokenAndTheGettersAnswer() {
        Answers token = new Answers();
        // Only the login and token callbacks are given; the three null ones must simply be
        // skipped.
        LLFacebookManager.LLFacebookLoginWithGetData(login, null, null, null, token);
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        assertEquals("[[true]]", login.toString());
        assertTrue(LLFacebookManager.LLFacebookIsLogin());

        Answers current = new Answers();
        Answers email = new Answers();
        Answers friends = new Answers();
        Answers profile = new Answers();
        LLFacebookManager.LLFacebookGetCurrentUserToken(current);
        LLFacebookManager.LLFacebookGetCurrentUserEmail(email);
        LLFacebookManager.LLFacebookGetCurrentUserFriends(friends);
        LLFacebookManager.LLFacebookGetCurrentUserProfile(profile);
        TestApp.idle();
        // The token getter must answer exactly what login handed to the token callback.
        assertEquals(token.toString(), current.toString());
        assertEquals("[[ann@example.test]]", email.toString());
        assertEquals("[[[{\"id\":\"11\",\"name\":\"Bob\"}]]]", friends.toString());
        // The profile answer holds only the id and names, without the email or friends from the
        // account data.
        assertEquals("[[{\"id\":\"10\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]]", profile.toString());

        Answers logout = new Answers();
        // Logout reports false, meaning no longer logged in, and an email request made after it
        // gets no answer, so email keeps its one earlier call.
        LLFacebookManager.LLFacebookLogout(logout);
        LLFacebookManager.LLFacebookGetCurrentUserEmail(email);
        TestApp.idle();
        assertEquals("[[false]]", logout.toString());
        assertFalse(LLFacebookManager.LLFacebookIsLogin());
        assertEquals(1, email.calls.size());
    }

    @Test
    public void loginWithDataAnswersEachGivenCallback() {
        Answers email = new Answers();
        Answers profile = new Answers();
        LLFacebookManager.LLFacebookLoginWithGetData(login, email, null, profile, null);
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        assertEquals("[[ann@example.test]]", email.toString());
        assertTrue(profile.toString().contains("\"first_name\":\"Ann\""));

        // While already logged in, a second login starts no login screen.
        LLFacebookManager.LLFacebookLogin(login);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void cancelAndErrorReportFalseWithoutAToken() {
        Answers token = new Answers();
        LLFacebookManager.LLFacebookLoginWithGetData(login, null, null, null, token);
        // A cancel and a result carrying an error both report false and never reach the token
        // callback.
        answerLogin(Activity.RESULT_CANCELED, null);
        LLFacebookManager.LLFacebookLoginWithGetData(login, null, null, null, token);
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("error", "network"));
        assertEquals("[[false], [false]]", login.toString());
        assertEquals(0, token.calls.size());

        Answers logout = new Answers();
        // With no session open, logout calls nothing back.
        LLFacebookManager.LLFacebookLogout(logout);
        assertEquals(0, logout.calls.size());
    }

    @Test
    public void purchasesAndEventsAreLoggedWithTheirParameters() {
        LLFacebookManager.LLFacebookLogPurchase(1.99, "USD", 3, new String[] {"sku"}, new String[] {"gems"});
        LLFacebookManager.LLFacebookLogPurchase(0.99, "EUR", 3, null, null);
        LLFacebookManager.LLFacebookLogEvent("level_up", 4, 3, new String[] {"world", "mode"}, new String[] {"2", "hard"});
        // Names given as null with values present log no parameters, and the line before shows
        // that logged parameters need not keep the given order.
        LLFacebookManager.LLFacebookLogEvent("tutorial", 1, 3, null, new String[] {"x"});
        assertTrue(TestApp.logged("AppEvents", "purchase 1.99 USD {sku=gems}"));
        assertTrue(TestApp.logged("AppEvents", "purchase 0.99 EUR {}"));
        assertTrue(TestApp.logged("AppEvents", "event level_up 4.0 {mode=hard, world=2}"));
        assertTrue(TestApp.logged("AppEvents", "event tutorial 1.0 {}"));

        // An unknown currency code throws IllegalArgumentException instead of being logged.
        assertThrows(IllegalArgumentException.class, () -> LLFacebookManager.LLFacebookLogPurchase(1, "XYZ", 3, null, null));
    }
}
