/*
 * Tests the Play Games sign-in, permission, achievement, leaderboard and saved-game wrappers by
 * driving the game's activity under Robolectric and answering each sign-in or consent screen with
 * a result the test builds from an account JSON. Answers objects collect every callback's
 * arguments, so each assertion compares the order and values of calls as a string. Setup starts
 * the app, initialises with a web client ID, signs out, and registers the saved-game callbacks
 * before any test runs. Most actions queue work that only completes once TestApp.idle drains the
 * main looper, so each test idles before it reads results.
 */
package com.beldavel.LLSocialGPGS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.beldavel.Answers;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.TestApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHub;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LLSocialGPGSTest {
    /**
     * The signed-in player Ann with id p1 and two friends; the sign-in result built from it feeds
     * the player and friend JSON checked below.
     */
    private static final String ACCOUNT = "{\"id\":\"p1\",\"displayName\":\"Ann\","
        + "\"friends\":[{\"id\":\"p2\",\"displayName\":\"Bob\"},{\"id\":\"p3\",\"displayName\":\"Cy\"}]}";
    /**
     * Permission codes as passed to HasPermission and RequestPermission; only these two values are
     * used here.
     */
    private static final int PROFILE = 0;
    private static final int GAMES_LITE = 2;
    private LLActivity game;
    /**
     * Receives one call per save with a success flag.
     */
    private final Answers saved = new Answers();
    /**
     * Receives one call per load, empty when nothing is returned and holding the saved JSON
     * otherwise.
     */
    private final Answers loaded = new Answers();

    @Before
    public void startApp() throws Exception {
        game = TestApp.start();
        LLSocialGPGS.LLSocialGPGSInit("web-client-id");
        // Signing out here makes each test start unauthenticated, as the first assertion of the
        // sign-in test requires.
        LLSocialGPGS.LLSocialGPGSSignOut();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(saved, loaded);
    }

    /** Authenticates, and answers the sign-in screen as the user would. */
    private Answers signIn(int callers) {
        Answers answers = new Answers();
        // All callers are queued before the looper runs, so a single sign-in screen has to answer
        // every one of them.
        for (int i = 0; i < callers; i++) LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(answers);
        TestApp.idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // 5100 is the request code the sign-in screen is started with; the result is returned
        // under the same intent.
        assertEquals(5100, screen.requestCode);
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, SignInHub.signIn(screen.intent, ACCOUNT));
        TestApp.idle();
        return answers;
    }

    @Test
    public void signInAnswersEveryQueuedCallerWithThePlayer() throws Exception {
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        // Two queued callers each get true from the one screen.
        assertEquals("[[true], [true]]", signIn(2).toString());
        assertTrue(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        assertEquals("Ann", new JSONObject(LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON()).getString("displayName"));
        // The server auth code obtained through the sign-in begins with 4/.
        assertTrue(LLSocialGPGS.LLSocialGPGSGetServerAuthCode().startsWith("4/"));

        Answers silent = new Answers();
        // Once a player is signed in, a further authenticate is answered true without the test
        // answering another screen.
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(silent);
        TestApp.idle();
        assertEquals("[[true]]", silent.toString());

        LLSocialGPGS.LLSocialGPGSSignOut();
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }

    @Test
    public void theGameGoingToTheBackgroundWhileThePlayerLoadsStillAnswers() {
        Answers answers = new Answers();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(answers);
        TestApp.idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, SignInHub.signIn(screen.intent, ACCOUNT));
        // The activity is paused and stopped after the result arrives but before the looper
        // delivers it, and the caller is still answered true.
        TestApp.leaveGame();
        TestApp.idle();
        assertEquals("[[true]]", answers.toString());
    }

    @Test
    public void friendsAreLoadedForASignedInPlayerOnly() {
        Answers friends = new Answers();
        // Asked before sign-in, friends load with an empty call, with no arguments.
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(friends);
        signIn(1);
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(friends);
        TestApp.idle();
        // The second call holds the friends as a JSON array, with each id renamed to playerId.
        assertEquals("[[], [[{\"playerId\":\"p2\",\"displayName\":\"Bob\"},{\"playerId\":\"p3\",\"displayName\":\"Cy\"}]]]", friends.toString());
    }

    @Test
    public void permissionsAreAskedOnTheConsentScreen() {
        signIn(1);
        // After sign-in the games-lite permission is held and the profile permission is not.
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(GAMES_LITE));
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(PROFILE));

        Answers granted = new Answers();
        LLSocialGPGS.LLSocialGPGSRequestPermission(PROFILE, granted);
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // 5101 is the request code of the consent screen.
        assertEquals(5101, screen.requestCode);
        // Refusing on the consent screen answers false, and accepting on the second request
        // answers true.
        shadowOf(game).receiveResult(screen.intent, SignInHub.answer(screen.intent, false), null);
        LLSocialGPGS.LLSocialGPGSRequestPermission(PROFILE, granted);
        screen = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(screen.intent, SignInHub.answer(screen.intent, true), null);
        // Asked for an already held permission, the caller is answered true once the looper idles.
        LLSocialGPGS.LLSocialGPGSRequestPermission(GAMES_LITE, granted);
        TestApp.idle();
        assertEquals("[[false], [true], [true]]", granted.toString());
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(PROFILE));
    }

    @Test
    public void achievementsAndLeaderboards() throws Exception {
        Answers done = new Answers();
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", done);
        TestApp.idle();
        // Before sign-in, unlocking answers false.
        assertEquals("[[false]]", done.toString());

        signIn(1);
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", done);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("collector", 3, done);
        LLSocialGPGS.LLSocialGPGSSubmitScore(120, "board", done);
        LLSocialGPGS.LLSocialGPGSSubmitScore(90, "board", done);
        Answers achievements = new Answers();
        LLSocialGPGS.LLSocialGPGSLoadAchievements(achievements);
        Answers scores = new Answers();
        // Loads the board three times with type and time set to 0, 1 and 2; the log checks below
        // show the service is asked for 1 row for CurrentPlayer and 25 for Top, not the 100
        // passed.
        for (int type = 0; type < 3; type++) LLSocialGPGS.LLSocialGPGSLoadScores("board", type, type, 100, scores);
        TestApp.idle();
        // One false from before sign-in, then true for the unlock, the increment and the two score
        // submissions.
        assertEquals("[[false], [true], [true], [true], [true]]", done.toString());
        JSONArray loadedAchievements = new JSONArray((String) achievements.calls.get(0).get(0));
        assertEquals("first_win", loadedAchievements.getJSONObject(0).getString("achievementId"));
        // The unlocked achievement reports state 0, and the incremented one reports the 3 steps
        // added.
        assertEquals(0, loadedAchievements.getJSONObject(0).getInt("state"));
        assertEquals(3, loadedAchievements.getJSONObject(1).getInt("currentSteps"));
        for (int type = 0; type < 3; type++) {
            JSONObject best = new JSONArray((String) scores.calls.get(type).get(0)).getJSONObject(0);
            // The best score stays 120 though 90 was submitted after it, for each of the three
            // loads.
            assertEquals(120, best.getLong("rawScore"));
            assertEquals("p1", best.getJSONObject("player").getString("playerId"));
        }
        assertTrue(TestApp.logged("LLSocialGPGS", "Try loadScores with leaderboardId: board, type: CurrentPlayer, rows: 1, time: Daily"));
        assertTrue(TestApp.logged("LLSocialGPGS", "Try loadScores with leaderboardId: board, type: Top, rows: 25, time: AllTime"));

        LLSocialGPGS.LLSocialGPGSShowAchievementsUI();
        TestApp.idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        LLSocialGPGS.LLSocialGPGSShowLeaderboardUI();
        TestApp.idle();
        // The leaderboard screen is started with request code 4999.
        assertEquals(4999, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void gameProgressSavesLoadsAndDeletes() {
        // A load before sign-in adds the first, empty, entry to loaded.
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        signIn(1);
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();
        // The two saves are issued back to back before the looper idles, which gives the one false
        // and one true in saved.
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":4}");
        TestApp.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestApp.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        TestApp.idle();
        // A load after the delete gives an empty entry again.
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestApp.idle();
        assertEquals("[[false], [true]]", saved.toString());
        assertEquals("[[], [{\"level\":3}], []]", loaded.toString());
    }

    /** Another device opens the save, and commits it after this one has saved over it. */
    @Test
    public void aStaleSaveFromAnotherDeviceLeavesTheLastGoodSave() {
        // A second snapshot client stands in for another device, sharing the signed-in account.
        signIn(1);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":1}");
        TestApp.idle();
        SnapshotsClient elsewhere = Games.getSnapshotsClient(game, GoogleSignIn.getLastSignedInAccount(game));
        // Opening with the last-known-good policy gives a snapshot that still holds level 1.
        Snapshot stale = elsewhere.open("Game_Progress", false, SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD).getResult().getData();
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":2}");
        TestApp.idle();
        // The stale level 1 snapshot is committed after this device has saved level 2.
        elsewhere.commitAndClose(stale, new SnapshotMetadataChange.Builder().build());
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestApp.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        TestApp.idle();
        // All three saves report success, and the load between them still returns level 2.
        assertEquals("[[true], [true], [true]]", saved.toString());
        assertEquals("[[{\"level\":2}]]", loaded.toString());
    }
}
