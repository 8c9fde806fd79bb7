/*
 * Exposes the signed-in Play Games player to native callers through static entry points that
 * forward to one shared instance. initialize, given an LLActivity, keeps a weak reference to it,
 * hooks the sign-in connector into that activity and registers the sign-in listener. authenticate
 * queues each caller's callback and starts a sign-in only when none is connecting and no player
 * load is pending. When the sign-in succeeds, the listener loads the current player as JSON and
 * only then answers the whole queue with true; when it fails, it answers the queue with false.
 * Friends are loaded on request and answered as a JSON string through a per-call callback.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLPlayerJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class LLLocalUserGPGS {
    private static final String TAG = "LLLocalUserGPGS";
    /** The most friends one page of the Play Games API holds. */
    private static final int FRIENDS_PAGE_SIZE = 200;

    /**
     * Weak, so this long-lived instance does not keep the activity alive. It is set only by
     * initialize, and only for an LLActivity; a cleared reference counts as no activity in the
     * load methods.
     */
    private WeakReference<Activity> _activity = null;
    /**
     * True while the current-player request is in flight. authenticate checks it so a new caller
     * joins the queue instead of starting a second sign-in before the pending load answers
     * everyone.
     */
    private boolean _isLoadingCurrentPlayer;
    /**
     * Starts as "" and keeps the last player that loaded; a failed load leaves the previous value
     * in place.
     */
    private String _currentPlayerJSON;
    private LLPlayerJSONConverter _playerJSONConverter;
    /**
     * Callers waiting for the outcome of a sign-in. poll removes each one as it is answered, so
     * each callback hears exactly one outcome.
     */
    private Queue<BeldaVelCallbackProxy> _callbacksAuthenticate;
    private ILLSignInListener _signInListener = new ILLSignInListener() {
        @Override
        public void onComplete(boolean signedIn) {
            LLCustomDebug.logDebug(TAG, "Signed-in: " + signedIn);

            if (signedIn) {
                // The queue is drained only after the player load ends, whether it worked or not.
                // A caller that gets true and then reads the player JSON sees the fresh data
                // whenever the load succeeded.
                loadCurrentPlayerJSON(new Runnable() {
                    @Override
                    public void run() {
                        while (!_callbacksAuthenticate.isEmpty()) {
                            _callbacksAuthenticate.poll().OnCallback(true);
                        }
                    }
                });
            } else {
                while (!_callbacksAuthenticate.isEmpty()) {
                    _callbacksAuthenticate.poll().OnCallback(false);
                }
            }
        }
    };

    private LLLocalUserGPGS() {
        LLCustomDebug.logDebug(TAG, "Create LLLocalUserGPGS");

        _currentPlayerJSON = "";
        _playerJSONConverter = new LLPlayerJSONConverter();
        _callbacksAuthenticate = new LinkedList<>();
    }

    /**
     * Each static entry point forwards to the single instance, so native callers need no object
     * reference.
     */
    public static void LLLocalUserGPGSAuthenticate(ILLLibSetCallback callback) {
        LLLocalUserGPGS.getInstance().authenticate(callback);
    }

    public static String LLLocalUserGPGSGetCurrentPlayerJSON() {
        return LLLocalUserGPGS.getInstance().getCurrentPlayerJSON();
    }

    public static boolean LLLocalUserGPGSIsAuthenticated() {
        return LLLocalUserGPGS.getInstance().isAuthenticated();
    }

    public static boolean LLLocalUserGPGSIsUnderage() {
        return LLLocalUserGPGS.getInstance().isUnderage();
    }

    /**
     * Holder class: the instance is built the first time getInstance touches this class, and the
     * JVM's class initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final LLLocalUserGPGS instance = new LLLocalUserGPGS();

        private static LLLocalUserGPGS getInstance() {
            return instance;
        }
    }

    public static void LLLocalUserGPGSGetFriends() {
        LLLocalUserGPGS.getInstance().getFriends();
    }

    public static void LLLocalUserGPGSLoadFriends(ILLLibSetCallback callback) {
        LLLocalUserGPGS.getInstance().loadFriends(callback);
    }

    private void authenticate(ILLLibSetCallback callback) {
        BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbacksAuthenticate.add(callbackProxy);

        // Example: if two callers authenticate while a sign-in is connecting, both are queued and
        // that one sign-in answers both. Only when neither flag is set does a new sign-in start.
        if (!LLGoogleSignInConnector.getInstance().isConnecting() && !_isLoadingCurrentPlayer) {
            LLGoogleSignInConnector.getInstance().authenticate(true);
        }
    }

    private Activity getCurrentActivity() {
        return _activity.get();
    }

    private String getCurrentPlayerJSON() {
        // A null value is returned as "", so callers get a string in every case.
        if (_currentPlayerJSON != null) {
            return _currentPlayerJSON;
        }

        return "";
    }

    private void getFriends() {
    }

    public static LLLocalUserGPGS getInstance() {
        return LLLocalUserGPGS.Singleton.getInstance();
    }

    private boolean isAuthenticated() {
        return LLGoogleSignInConnector.getInstance().isSignedIn();
    }

    private boolean isUnderage() {
        return false;
    }

    private void loadCurrentPlayerJSON(final Runnable callback) {
        // Example: with no activity or no signed-in account, nothing is requested and the callback
        // runs at once. The player JSON keeps its previous value.
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            // No player to load, but the waiting callers still hear the sign-in's outcome.
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Set before the request is sent, so an authenticate call made meanwhile queues its
        // callback instead of starting another sign-in.
        _isLoadingCurrentPlayer = true;

        PlayersClient client = Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());

        Task<Player> task = client.getCurrentPlayer();
        // Not scoped to the activity: the answer must arrive even when the game goes to the
        // background meanwhile, or the loading flag would stay set and the queue never answer.
        task.addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        // Cleared first on both outcomes, so a failed load still lets later
                        // authenticate calls start a sign-in.
                        _isLoadingCurrentPlayer = false;
                        if (task.isSuccessful()) {
                            Player player = task.getResult();
                            _currentPlayerJSON = _playerJSONConverter.toJSON(player);
                            LLCustomDebug.logDebug(TAG, "CurrentPlayer data: " + _currentPlayerJSON);
                        } else {
                            LLCustomDebug.logDebug(TAG, "Could not get CurrentPlayer with error: " + task.getException());
                        }

                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    /** Answers the friends as a JSON array of players, or "" when not signed in or on failure. */
    private void loadFriends(ILLLibSetCallback callback) {
        // Wrapped once up front, so the early answer and the asynchronous answer go through the
        // same proxy.
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            tempCallback.OnCallback("");
            return;
        }

        PlayersClient client = Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        // Only the first page, up to FRIENDS_PAGE_SIZE friends, is read. Passing false lets the
        // client answer from cached data instead of forcing a reload.
        client.loadFriends(FRIENDS_PAGE_SIZE, false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<PlayerBuffer>> task) {
                        String result = "";
                        // A failed task gives a null buffer. The result's get() can also be null,
                        // so both cases fall through to the failure branch and answer "".
                        PlayerBuffer buffer = task.isSuccessful() ? task.getResult().get() : null;
                        if (buffer != null) {
                            // Read before release: the converter reads from the buffer.
                            result = _playerJSONConverter.toJSON(buffer);
                            buffer.release();
                            LLCustomDebug.logDebug(TAG, "Friends data: " + result);
                        } else {
                            LLCustomDebug.logDebug(TAG, "Could not get Friends with error: " + task.getException());
                        }
                        // Reached on both branches, so each loadFriends call gets exactly one
                        // answer.
                        tempCallback.OnCallback(result);
                    }
                });
    }

    public void initialize(@NonNull Activity activity, String serverClientId) {
        LLCustomDebug.logDebug(TAG, "Initialize LLLocalUserGPGS with webClientId " + serverClientId);

        // Any other kind of activity leaves the instance unconfigured: no activity reference, no
        // handler and no listener.
        if (activity instanceof LLActivity) {
            _activity = new WeakReference<>(activity);

            LLActivity llActivity = (LLActivity) activity;
            llActivity.AddHandler(LLGoogleSignInConnector.getInstance().getActivityListener());

            if (serverClientId != null) {
                LLGoogleSignInConnector.requestServerAuthCode(serverClientId);
            }

            LLGoogleSignInConnector.initializeInstance(activity);
            // The listener is attached after initializeInstance, so it goes on the connector as it
            // stands once initialization is done.
            LLGoogleSignInConnector.getInstance().setListener(_signInListener);
        }
    }
}
