/*
 * Gives game code a static bridge to the Play Games achievement and leaderboard clients, along
 * with sign-in, permission and server auth code calls that go to LLGoogleSignInConnector. Each
 * static method forwards to one shared instance held by the Singleton holder. Client-based
 * operations first need a non-null LLActivity.selfInstance and a signed-in connector. Without
 * them, a callback operation answers at once with false or an empty string, and a UI operation
 * does nothing. Loads run asynchronously: the completion listener converts the returned buffer to
 * JSON with the instance's converters, releases the buffer and passes the string to a callback
 * proxy that wraps the caller's callback.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLAchievementJSONConverter;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLLeaderboardScoreJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGooglePermission;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

/**
 * The static methods take only strings, numbers and callbacks; enum choices arrive as integer
 * ordinals and are mapped back to enum constants here.
 */
public class LLSocialGPGS
{
    private static final String TAG = "LLSocialGPGS";

    public static String LLSocialGPGSGetServerAuthCode()
    {
        return getInstance().getServerAuthCode();
    }

    /**
     * permissionIndex is an ordinal of LLGooglePermission, so an out-of-range value throws
     * ArrayIndexOutOfBoundsException instead of returning false.
     */
    public static boolean LLSocialGPGSHasPermission(int permissionIndex)
    {
        return getInstance().hasPermission(permissionIndex);
    }

    public static void LLSocialGPGSIncrementAchievement(String achievementId, int steps, ILLLibSetCallback callback)
    {
        getInstance().incrementAchievement(achievementId, steps, callback);
    }

    public static void LLSocialGPGSInit(String clientId)
    {
        getInstance().initialize(clientId);
    }

    public static void LLSocialGPGSLoadAchievements(ILLLibSetCallback callback)
    {
        getInstance().loadAchievements(callback);
    }

    /**
     * typeIndex selects 0 CurrentPlayer, 1 Centered or 2 Top, and spanIndex selects 0 Daily, 1
     * Weekly or 2 AllTime. Any other value throws before the callback is ever invoked. Reordering
     * either enum silently changes what the callers' integers mean.
     */
    public static void LLSocialGPGSLoadScores(String leaderboardId, int typeIndex, int spanIndex, int rowCount, ILLLibSetCallback callback)
    {
        getInstance().loadScoresJSON(leaderboardId, LLLeaderboardType.values()[typeIndex], LLTimeSpan.values()[spanIndex], rowCount, callback);
    }

    public static void LLSocialGPGSRequestPermission(int permissionIndex, ILLLibSetCallback callback)
    {
        getInstance().requestPermission(permissionIndex, callback);
    }

    public static void LLSocialGPGSShowAchievementsUI()
    {
        getInstance().showAchievementsUI();
    }

    public static void LLSocialGPGSShowLeaderboardUI()
    {
        getInstance().showLeaderboardUI();
    }

    public static void LLSocialGPGSSignOut()
    {
        getInstance().signOut();
    }

    public static void LLSocialGPGSSubmitScore(long score, String leaderboardId, ILLLibSetCallback callback)
    {
        getInstance().submitScore(score, leaderboardId, callback);
    }

    public static void LLSocialGPGSUnlockAchievement(String achievementId, ILLLibSetCallback callback)
    {
        getInstance().unlockAchievement(achievementId, callback);
    }

    /**
     * Every static entry point goes through here, so all calls share the same converters.
     */
    private static LLSocialGPGS getInstance()
    {
        return Singleton.getInstance();
    }



    /**
     * Both converters are created once in the constructor and reused by every load completion
     * listener.
     */
    private LLLeaderboardScoreJSONConverter _leaderboardScoreJSONConverter;
    private LLAchievementJSONConverter _achievementJSONConverter;

    private LLSocialGPGS()
    {
        LLCustomDebug.logDebug(TAG, "Create LLSocialGPGS");
        _leaderboardScoreJSONConverter = new LLLeaderboardScoreJSONConverter();
        _achievementJSONConverter = new LLAchievementJSONConverter();
    }

    /**
     * A new client is requested on every call and built from the last signed-in account, so a
     * sign-out between two calls can change the answer; loadAchievements calls this twice, once to
     * check and once to use.
     */
    @Nullable
    private AchievementsClient getAchievementsClient()
    {
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn())
        {
            return Games.getAchievementsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return null;
    }

    /**
     * The activity comes from a static field on LLActivity and is null until that field is set,
     * which makes every client getter return null.
     */
    private Activity getCurrentActivity()
    {
        return LLActivity.selfInstance;
    }

    @Nullable
    private Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> getLeaderboardTask(String leaderboardId,
                                                                                         LLLeaderboardType type,
                                                                                         LLTimeSpan span,
                                                                                         int rowCount)
    {
        // CurrentPlayer and Centered share the player-centered query; they differ only in row
        // count, which loadScoresJSON forces to 1 for CurrentPlayer. Every current constant has a
        // case, so task stays null only for a constant added later without one.
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = null;
        switch (type)
        {
            case CurrentPlayer:
            case Centered:
            {
                task = getLeaderboardsClient().loadPlayerCenteredScores(leaderboardId, getTimeSpanValue(span), 0, rowCount);
            }
            break;
            case Top:
            {
                task = getLeaderboardsClient().loadTopScores(leaderboardId, getTimeSpanValue(span), 0, rowCount);
            }
            break;
        }

        return task;
    }

    @Nullable
    private LeaderboardsClient getLeaderboardsClient()
    {
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn())
        {
            return Games.getLeaderboardsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return null;
    }

    private String getServerAuthCode()
    {
        return LLGoogleSignInConnector.getInstance().getServerAuthCode();
    }

    /**
     * The all-time starting value is what any enum constant without its own case would get; each
     * existing constant overwrites it with the matching LeaderboardVariant span.
     */
    private int getTimeSpanValue(LLTimeSpan span)
    {
        int result = LeaderboardVariant.TIME_SPAN_ALL_TIME;
        switch (span)
        {
            case Daily:
                result = LeaderboardVariant.TIME_SPAN_DAILY;
                break;
            case Weekly:
                result = LeaderboardVariant.TIME_SPAN_WEEKLY;
                break;
            case AllTime:
                result = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                break;
        }

        return result;
    }

    private boolean hasPermission(int permissionIndex)
    {
        LLGooglePermission permission = LLGooglePermission.values()[permissionIndex];
        return LLGoogleSignInConnector.getInstance().hasPermission(permission);
    }

    /**
     * The callback reports only whether a client existed and the increment was issued; the
     * increment's result is not awaited, so true does not confirm the server applied it. The
     * callback fires before this method returns.
     */
    private void incrementAchievement(String achievementId, int steps, ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        final AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG, "Increment achievement " + achievementId + " by " + steps);
            achievementsClient.increment(achievementId, steps);
        }
        tempCallback.OnCallback(achievementsClient != null);
    }

    private void initialize(String clientId)
    {
        LLCustomDebug.logDebug(TAG, "Initialize LLSocialGPGS");
        // The current activity is passed as it stands and may be null if initialization runs
        // before LLActivity has set it.
        LLLocalUserGPGS.getInstance().initialize(getCurrentActivity(), clientId);
    }

    private void loadAchievements(ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // All three branches end in one callback: an empty string when not signed in, an empty
        // string when no task is returned, or the completion listener's result.
        if (getAchievementsClient() != null)
        {
            // Passing false to load lets the library answer from cached data instead of forcing a
            // reload from the server.
            Task<AnnotatedData<AchievementBuffer>> t = getAchievementsClient().load(false);
            if (t != null)
            {
                // Not scoped to the activity, so the callback fires even if the activity stops
                // before the task completes.
                t.addOnCompleteListener(
                        new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
                            {
                                // The empty string is reported both for a failed task and for a
                                // successful task whose buffer is null.
                                String result = "";
                                if (task.isSuccessful())
                                {
                                    AnnotatedData<AchievementBuffer> annotatedData = task.getResult();
                                    AchievementBuffer buffer = annotatedData.get();
                                    if (buffer != null)
                                    {
                                        // Conversion has to happen before release, because the
                                        // buffer's entries can no longer be read once it is
                                        // released.
                                        result = _achievementJSONConverter.toJSON(buffer);
                                        buffer.release();
                                    }
                                    LLCustomDebug.logDebug(TAG, "Achievements data: " + result);
                                } else
                                {
                                    LLCustomDebug.logDebug(TAG, "Could not get Achievements with error: " + task.getException());
                                }
                                tempCallback.OnCallback(result);
                            }
                        });
            } else
            {
                tempCallback.OnCallback("");
            }
        } else
        {
            tempCallback.OnCallback("");
        }
    }

    private void loadScoresJSON(String leaderboardId,
                                LLLeaderboardType type,
                                LLTimeSpan span,
                                int rowsCount,
                                ILLLibSetCallback callback)
    {
        // Every path below reports a string, never a boolean, so callers of the score load always
        // receive JSON or an empty string.
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (getLeaderboardsClient() != null)
        {
            // The row count is clamped to 25, so a request for 40 asks for 25; zero or negative
            // values pass through unchanged. The CurrentPlayer rule runs afterwards and overrides
            // the clamp, so CurrentPlayer with 40 asks for 1 row.
            if (rowsCount > 25)
            {
                rowsCount = 25;
            }

            if (type == LLLeaderboardType.CurrentPlayer)
            {
                rowsCount = 1;
            }

            LLCustomDebug.logDebug(TAG, String.format("Try loadScores with leaderboardId: %s, type: %s, rows: %s, time: %s",
                    leaderboardId,
                    type,
                    rowsCount,
                    span));
            Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> taskScores = getLeaderboardTask(leaderboardId, type, span, rowsCount);

            if (taskScores != null)
            {
                taskScores.addOnCompleteListener(
                        new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
                            {
                                String result = "";
                                if (task.isSuccessful())
                                {
                                    AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData = task.getResult();
                                    LeaderboardsClient.LeaderboardScores scores = leaderboardScoresAnnotatedData.get();
                                    if (scores != null)
                                    {
                                        // Only the score buffer inside the result is converted;
                                        // releasing the outer scores object afterwards frees the
                                        // data that was just read.
                                        result = _leaderboardScoreJSONConverter.toJSON(scores.getScores());
                                        scores.release();
                                    }
                                    LLCustomDebug.logDebug(TAG, "LeaderboardScores data: " + result);
                                } else
                                {
                                    LLCustomDebug.logDebug(TAG, "Could not get LeaderboardScores with error: " + task.getException());
                                }
                                // The callback runs on whatever thread delivers the task
                                // completion, wrapped by the proxy created before the request was
                                // made.
                                tempCallback.OnCallback(result);
                            }
                        });
            } else
            {
                tempCallback.OnCallback("");
            }
        } else
        {
            tempCallback.OnCallback("");
        }
    }

    private void requestPermission(int permissionIndex, ILLLibSetCallback callback)
    {
        // The proxy is created up front and captured by the listener, so the caller's callback is
        // invoked only when the connector calls onComplete.
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // Like hasPermission, an out-of-range index throws here and the callback is never called.
        LLGooglePermission permission = LLGooglePermission.values()[permissionIndex];
        LLGoogleSignInConnector.getInstance().requestPermission(permission, new ILLPermissionListener()
        {
            @Override
            public void onComplete(boolean result)
            {
                tempCallback.OnCallback(result);
            }
        });
    }

    /**
     * No callback is involved. When not signed in nothing happens, and because only a success
     * listener is attached, a failure to obtain the intent is also silent.
     */
    private void showAchievementsUI()
    {
        final AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG, "Show achievements UI");
            achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent intent)
                {
                    // The activity is read again when the intent arrives, not when the request was
                    // made. Request code 4999 is the same one showLeaderboardUI uses.
                    getCurrentActivity().startActivityForResult(intent, 4999);
                }
            });
        }
    }

    private void showLeaderboardUI()
    {
        // This opens the screen that lists every leaderboard, not one chosen by id.
        LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        if (leaderboardsClient != null)
        {
            LLCustomDebug.logDebug(TAG, "Show leaderboard UI");
            leaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent intent)
                {
                    getCurrentActivity().startActivityForResult(intent, 4999);
                }
            });
        }
    }

    private void signOut()
    {
        LLGoogleSignInConnector.getInstance().signOut();
    }

    /**
     * Follows the same pattern as incrementAchievement: true means a submit request was issued,
     * not that the score was recorded, and the callback fires before the method returns.
     */
    private void submitScore(long score, String leaderboardId, ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        final LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        if (leaderboardsClient != null)
        {
            LLCustomDebug.logDebug(TAG, "Submit score " + leaderboardId + " by " + score);
            leaderboardsClient.submitScore(leaderboardId, score);
        }
        tempCallback.OnCallback(leaderboardsClient != null);
    }

    private void unlockAchievement(String achievementId, ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // A null client here means no current activity or no signed-in account, and the callback
        // then reports false.
        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null)
        {
            LLCustomDebug.logDebug(TAG, "Unlock achievement " + achievementId);
            achievementsClient.unlock(achievementId);
        }
        tempCallback.OnCallback(achievementsClient != null);
    }

    /**
     * The ordinal order is part of the LLSocialGPGSLoadScores contract, because callers pass these
     * positions as integers.
     */
    private enum LLLeaderboardType
    {
        CurrentPlayer,
        Centered,
        Top
    }

    /**
     * The ordinals are passed from outside as spanIndex and mapped to LeaderboardVariant constants
     * in getTimeSpanValue.
     */
    private enum LLTimeSpan
    {
        Daily,
        Weekly,
        AllTime
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs that
     * initialization once, so the private constructor runs a single time.
     */
    private static class Singleton
    {
        private static final LLSocialGPGS instance = new LLSocialGPGS();

        private static LLSocialGPGS getInstance()
        {
            return instance;
        }
    }
}
