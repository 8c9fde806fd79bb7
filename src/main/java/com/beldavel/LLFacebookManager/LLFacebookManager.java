/*
 * Bridges a native layer to the Facebook SDK through one lazily built singleton, which the static
 * entry points delegate to. Creating the singleton registers an activity listener with LLActivity,
 * so activity results reach the CallbackManager, and from there the login callback. initialize
 * must run first: it creates the CallbackManager that login registers against and the
 * AppEventsLogger, without which purchase and event logging do nothing. Login stores the caller's
 * callbacks in fields. On success it reports true, then the token, then starts asynchronous Graph
 * requests for email, friends and profile. Those requests answer only while a token exists and
 * only when data comes back.
 */
package com.beldavel.LLFacebookManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class LLFacebookManager {
    private static final String TAG = "LLFacebookManager";
    private static final String PERMISSION_EMAIL = "email";
    private static final String PERMISSION_PROFILE = "public_profile";
    private static final String PERMISSION_FRIENDS = "user_friends";
    private static final boolean TEST = false;
    private static final String FIELD_EMAIL = "email";
    /**
     * Sent as the comma-separated "fields" parameter, so the Graph returns only these four profile
     * fields.
     */
    private static final String FIELDS_PROFILE = "id,name,first_name,last_name";

    private static LLFacebookManager _instanceTest;
    private CallbackManager         _callbackManager;
    private AppEventsLogger         _logger;

    /**
     * These callbacks are replaced on each login that starts while logged out, and are read later
     * by _facebookCallback when the SDK reports the result.
     */
    private BeldaVelCallbackProxy _callbackGetToken;
    private BeldaVelCallbackProxy _callbackLogin;
    private ILLLibSetCallback _callbackGetEmail;
    private ILLLibSetCallback _callbackGetFriends;
    private ILLLibSetCallback _callbackGetProfile;

    private FacebookCallback<LoginResult> _facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // A success without an access token calls nothing, not even the login listener.
            if (loginResult.getAccessToken() != null) {
                LLCustomDebug.logDebug(TAG, "Token is available");
                if (_callbackLogin != null) {
                    // The listener hears of success before the token and the data requests go out.
                    _callbackLogin.OnCallback(true);
                }
                if (_callbackGetToken != null) {
                    _callbackGetToken.OnCallback(loginResult.getAccessToken().getToken());
                }
                // The user's data asked for at login; a null callback asks for nothing.
                getUserEmail(_callbackGetEmail);
                getUserFriends(_callbackGetFriends);
                getUserProfile(_callbackGetProfile);
            }
        }

        @Override
        public void onCancel() {
            LLCustomDebug.logDebug(TAG, "Login cancelled");
            if (_callbackLogin != null) {
                // Both cancel and error report false to the login listener only; the token and
                // data callbacks are not called.
                _callbackLogin.OnCallback(false);
            }
        }

        @Override
        public void onError(FacebookException e) {
            LLCustomDebug.logDebug(TAG, "Login error " + e.getMessage());
            if (_callbackLogin != null) {
                _callbackLogin.OnCallback(false);
            }
        }
    };

    public  static void LLFacebookInit(String app_name,String app_namespace,String appid) {
        // Must be called before any login or logging call.
        getInstance().initialize();
    }
    public  static  void LLFacebookLogin(ILLLibSetCallback callback) {
        // Plain login: the token and data callbacks are passed as null.
        getInstance().login(callback, null, null, null, null);
    }
    public static void LLFacebookLogout(ILLLibSetCallback callback) {
        getInstance().logout(callback);
    }
    public  static void LLFacebookLoginWithGetData(ILLLibSetCallback listenerlogin, ILLLibSetCallback email, ILLLibSetCallback friends, ILLLibSetCallback profile, ILLLibSetCallback token) {
        // The arguments are forwarded in the order login, email, friends, profile, token, which
        // differs from the order of login's own parameters only at the end.
        getInstance().login(listenerlogin, email, friends, profile, token);
    }
    public static void LLFacebookGetCurrentUserToken(ILLLibSetCallback callback ) {
        getInstance().getCurrentUserToken(callback);
    }
    public static void LLFacebookGetCurrentUserEmail(ILLLibSetCallback callback) {
        getInstance().getUserEmail(callback);
    }
    public  static void LLFacebookGetCurrentUserFriends(ILLLibSetCallback callback) {
        getInstance().getUserFriends(callback);
    }
    public static void LLFacebookGetCurrentUserProfile(ILLLibSetCallback callback) {
        getInstance().getUserProfile(callback);
    }
    public static void LLFacebookLogPurchase(double value, String currency, int appLevel, String[] keys, String[] values) {
        getInstance().logPurchase(value,currency,keys,values);
    }
    public static void LLFacebookLogEvent(String eventName, double value, int appLevel, String[] keys, String[] values) {
        getInstance().logEvent(eventName,value,appLevel,keys,values);
    }
    public static boolean LLFacebookIsLogin() {
        return getInstance().isLogin();
    }

    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent result) {
            // Hands activity results to the CallbackManager, which routes them to
            // _facebookCallback. Before initialize there is none, and the result is left to others.
            return _callbackManager != null && _callbackManager.onActivityResult(requestCode, resultCode, result);
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }
    };

    private Object _activity;

    public LLFacebookManager(Activity activity) {
    }

    private LLFacebookManager() {
        LLCustomDebug.logDebug(TAG, "Start LLFacebookManager");

        // The singleton is created on the first static call, so LLActivity.selfInstance must
        // already exist by then.
        LLActivity.selfInstance.AddHandler(_activityListener);
    }

    private static class Singleton {
        private static final LLFacebookManager instance = new LLFacebookManager();

        private static LLFacebookManager getInstance() {
            return instance;
        }
    }

    private static LLFacebookManager getInstance() {
        return Singleton.getInstance();
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    // Start Facebook connection
    private void initialize() {
        LLCustomDebug.logDebug(TAG, "LLFacebookManager initialize");
        // login registers _facebookCallback with this manager, so initialize has to run before
        // login.
        _callbackManager = CallbackManager.Factory.create();

        AppEventsLogger.activateApp(getCurrentActivity().getApplication());
        _logger = AppEventsLogger.newLogger(getCurrentActivity());
    }

    // Get if logged into Facebook
    private boolean isLogin() {
        AccessToken token = AccessToken.getCurrentAccessToken();

        // Any current token counts as logged in; the SDK keeps it across app runs, so a returning
        // user can be logged in without a new login.
        return token != null;
    }

    private void getCurrentUserToken(ILLLibSetCallback callback ) {
        if (isLogin() && callback != null ) {
             callback.OnCallback(AccessToken.getCurrentAccessToken().getToken());
        }
    }

    // Start log in
    private void login(ILLLibSetCallback listenerLogin, final ILLLibSetCallback getEmail, final ILLLibSetCallback getFriends, final ILLLibSetCallback getProfile,final ILLLibSetCallback getToken) {
        // When already logged in, nothing is called back and the callbacks stored by an earlier
        // login stay in place.
        if (!isLogin()) {
            _callbackLogin    = new BeldaVelCallbackProxy(listenerLogin,BeldaVelCallbackProxy.HandlerMode.SaveThread);
            _callbackGetToken = new BeldaVelCallbackProxy(getToken,BeldaVelCallbackProxy.HandlerMode.SaveThread);
            // The data callbacks, like the two above, answer on the thread that handed them in.
            _callbackGetEmail = getEmail != null ? new BeldaVelCallbackProxy(getEmail, BeldaVelCallbackProxy.HandlerMode.SaveThread) : null;
            _callbackGetFriends = getFriends != null ? new BeldaVelCallbackProxy(getFriends, BeldaVelCallbackProxy.HandlerMode.SaveThread) : null;
            _callbackGetProfile = getProfile != null ? new BeldaVelCallbackProxy(getProfile, BeldaVelCallbackProxy.HandlerMode.SaveThread) : null;
            // The callback is registered again on every login, always with the same listener
            // object.
            LoginManager.getInstance().registerCallback(_callbackManager, _facebookCallback);
            LoginManager.getInstance().logInWithReadPermissions(getCurrentActivity(), Arrays.asList(
                    PERMISSION_PROFILE,
                    PERMISSION_EMAIL,
                    PERMISSION_FRIENDS
                    )
            );
        }
    }

    private void logout(ILLLibSetCallback callback) {
        if (isLogin()) {
            LoginManager.getInstance().logOut();

            if (callback != null) {
                // false here means the user is now logged out.
                callback.OnCallback(false);
            }
        }
    }

    private void getUserEmail(ILLLibSetCallback callback) {
        requestUser(FIELD_EMAIL, callback);
    }

    private void getUserFriends(ILLLibSetCallback callback) {
        // As for the token, nothing is called back while logged out.
        if (isLogin() && callback != null) {
            final BeldaVelCallbackProxy answer = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
            GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray friends, GraphResponse response) {
                    // The friends list arrives as JSON array text; a reply with no array, as on an
                    // error, leaves the callback uncalled.
                    if (friends != null) answer.OnCallback(friends.toString());
                }
            }).executeAsync();
        }
    }

    private void getUserProfile(ILLLibSetCallback callback) {
        requestUser(FIELDS_PROFILE, callback);
    }

    /**
     * Asks the Graph for the user's fields and hands on the email as its text, or the profile as
     * JSON text. As for the token, nothing is called back while logged out.
     */
    private void requestUser(final String fields, ILLLibSetCallback callback) {
        if (isLogin() && callback != null) {
            final BeldaVelCallbackProxy answer = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject user, GraphResponse response) {
                    // For fields "email" the callback gets user.optString("email"), which is an
                    // empty string when the field is missing; for the profile fields it gets the
                    // whole object, such as {"id":…,"name":…}, as text.
                    if (user != null) answer.OnCallback(FIELD_EMAIL.equals(fields) ? user.optString(FIELD_EMAIL) : user.toString());
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", fields);
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    private void logPurchase(double value, String currency,String[] keys, String[] values) {
        if (_logger != null) {
            Bundle parameters = new Bundle();
            // Currency.getInstance needs an ISO 4217 code such as "USD" and throws on an unknown
            // code.
            Currency logCurrency = Currency.getInstance(currency);
            // keys and values are paired by index, so values must have at least as many entries as
            // keys; keys[i] maps to values[i].
            if ( keys != null & values != null ) {
                for (int i = 0; i < keys.length; i++) {
                    parameters.putString(keys[i],values[i]);
                }
                // BigDecimal.valueOf goes through Double.toString, so 0.99 is logged as 0.99 and
                // not as its long binary expansion.
                _logger.logPurchase(BigDecimal.valueOf(value), logCurrency, parameters);
            } else {
                _logger.logPurchase(BigDecimal.valueOf(value),logCurrency);
            }
            LLCustomDebug.logDebug(TAG, "logPurchase : " + value + " " + currency);
        }
    }

    private void logEvent(String eventName, double value, int appLevel, String[] keys, String[] values) {
        if (_logger != null) {
            Bundle parameters = new Bundle();
            if ( keys != null & values != null ) {
                for (int i = 0; i < keys.length; i++) {
                    parameters.putString(keys[i],values[i]);
                }
                // value is passed as the amount the SDK sums for this event; without both arrays
                // the event is logged with no parameters.
                _logger.logEvent(eventName,value,parameters);
            } else {
                _logger.logEvent(eventName,value);
            }
            LLCustomDebug.logDebug(TAG, "logEvent : " + eventName);
        }
    }

    /**
     * Returns the same listener that the constructor registered with LLActivity.
     */
    public LLInterfaces.ILLActivityListener getActivityListener() {
        return _activityListener;
    }
}
