/*
 * Wraps Google Play Games sign-in for one activity behind a single shared instance, with optional
 * profile and Drive app-folder scopes and a server auth code. initializeInstance stores the
 * activity and builds the GoogleSignInClient. After that, authenticate tries a silent sign-in
 * first, or goes straight to the interactive screen, and each outcome reaches the registered
 * listeners. Results of the sign-in screen and of scope requests come back through the activity
 * listener, keyed by request codes 5100 to 5103. Those results can rebuild the client and
 * reconnect so it carries the newly granted scopes.
 */
package com.beldavel.LLSocialGPGS.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LLGoogleSignInConnector {
	private static final String TAG = "LLGoogleSignInConnector";

	private Activity _activity = null;
	/**
	 * The host activity has to forward its results here. The method returns true only for codes
	 * 5100 to 5103, and false tells the caller the result was not handled.
	 */
	private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			LLCustomDebug.logDebug(TAG, "onActivityResult("+requestCode+","+resultCode+","+data+")");

			switch (requestCode) {
				case 5100:
					handleResultSignIn(resultCode, data);
					break;
				case 5101:
				case 5102:
				case 5103:
					handleResultRequestPermission(requestCode, resultCode);
					break;
				default:
					return false;
			}

			return true;
		}

		@Override
		public void onPause() {}

		@Override
		public void onResume() {}

		@Override
		public void onStop() {}

		@Override
		public void onDestroy() {}
	};
	/**
	 * Set while a silent or interactive sign-in is in flight. authenticate checks it so that a
	 * second flow is not started on top of the first.
	 */
	private boolean _isConnecting;
	private GoogleSignInClient _googleSignInClient = null;
	private List<ILLSignInListener> _listeners = new ArrayList<>();
	/**
	 * Only one pending permission callback exists at a time. A second requestPermission call
	 * before the result arrives replaces the first callback, and each callback is cleared after it
	 * fires once.
	 */
	private ILLPermissionListener _permissionCallback;
	/**
	 * Records every permission ever passed to requestPermission, even ones already held.
	 * onSignedIn uses it to run the profile reconnection only once.
	 */
	private Set<LLGooglePermission> _requestedPermissions = new HashSet<>();
	private boolean _isRequestServerAuthCode;
	private String _webClientId = null;
	private String _serverAuthCode = null;

	private LLGoogleSignInConnector () {}

	private void fullReconnection(boolean isSilent) {
		LLCustomDebug.logDebug(TAG, "Start full reconnection");
		setupGoogleSignInClient();

		// Without a last signed-in account there is nothing to refresh. In that case only the
		// client is rebuilt.
		if (isSignedIn()) {
			silentSignIn(!isSilent);
		}
	}

	private Activity getCurrentActivity() {
		return _activity;
	}

	public static LLGoogleSignInConnector getInstance() {
		return Singleton.getInstance();
	}

	private void handleResultRequestPermission(int requestCode, int resultCode) {
		boolean isApproved = resultCode == Activity.RESULT_OK;

		if (isApproved) {
			LLCustomDebug.logDebug(TAG, "Received permission with request code: " + requestCode);
			// 5101 (profile) only needs the client rebuilt with the new scope. 5102 (Drive app
			// folder) also reconnects, with interactive fallback. 5103 (games lite) needs nothing
			// beyond the callback.
			switch (requestCode) {
				case 5101:
					setupGoogleSignInClient();
					break;
				case 5102:
					fullReconnection(false);
					break;
			}
		}
		else {
			LLCustomDebug.logDebug(TAG, "Access denied. Permission with request code: " + requestCode);
		}

		if (_permissionCallback != null) {
			_permissionCallback.onComplete(isApproved);
			_permissionCallback = null;
		}
	}

	private void handleResultSignIn(int resultCode, Intent data) {
		GoogleSignInAccount account;
		// The interactive screen has closed whatever its outcome. onSignedIn can set this flag
		// again if it starts a reconnection.
		_isConnecting = false;

		if (resultCode == Activity.RESULT_OK) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				LLCustomDebug.logDebug(TAG, "Interactive sig-in successful");
				account = task.getResult(ApiException.class);
				onSignedIn(account);
			} catch (ApiException e) {
				LLCustomDebug.logDebug(TAG, "Interactive sig-in failed. " + e.getStatusCode() + e.getMessage());
				notifyListeners(false);
			}
		} else {
			LLCustomDebug.logDebug(TAG, "Interactive sig-in canceled");
			notifyListeners(false);
		}
	}

	private boolean hasPermission(Scope scope) {
		return GoogleSignIn.hasPermissions(getLastSignedInAccount(), scope);
	}

	public static void initializeInstance(@NonNull Activity activity) {
		LLCustomDebug.logDebug(TAG, "Initialize "+TAG);
		// Must run before authenticate, signOut or anything else that uses the activity or the
		// client built here.
		getInstance()._activity = activity;
		getInstance().setupGoogleSignInClient();
	}

	private void notifyListeners(boolean isSuccessful) {
		if (_listeners != null) {
			for (ILLSignInListener listener : _listeners) {
				listener.onComplete(isSuccessful);
			}
		}
	}

	private void onSignedIn(GoogleSignInAccount account) {
		if (_isRequestServerAuthCode)
			_serverAuthCode = account.getServerAuthCode();

		LLCustomDebug.logDebug(TAG, "Server auth code " + (_serverAuthCode != null ? "received" : "missing"));
		LLCustomDebug.logDebug(TAG, "Id " + account.getId());

		// Example: the account holds the profile scope, but Profile was never requested.
		// requestPermission only records it, because it is held and the callback is null.
		// fullReconnection(true) then rebuilds the client with requestProfile and signs in
		// silently without interactive fallback. On the second pass Profile counts as requested,
		// so listeners are notified.
		if (hasPermission(LLGooglePermission.Profile) && !isRequestedPermission(LLGooglePermission.Profile)) {
			requestPermission(LLGooglePermission.Profile, null);
			fullReconnection(true);
		}
		else {
			_isConnecting = false;
			notifyListeners(true);
		}
	}

	private void requestPermission(int requestCode, Scope ... scopes) {
		LLCustomDebug.logDebug(TAG, "Request scopes");
		for (int i = 0; i<scopes.length; i++) {
			LLCustomDebug.logDebug(TAG, "scope "+scopes[i]);
		}
		// The grant or denial returns through the activity listener under the same requestCode.
		GoogleSignIn.requestPermissions(getCurrentActivity(), requestCode, getLastSignedInAccount(), scopes);
	}

	/**
	 * Takes effect only when the client is next built. Call it before initializeInstance or before
	 * a reconnection. A null or empty id leaves the previous setting unchanged.
	 */
	public static void requestServerAuthCode(String webClientId) {
		if (webClientId != null && !webClientId.isEmpty()) {
			getInstance()._isRequestServerAuthCode = true;
			getInstance()._webClientId = webClientId;
		}
		else {
			LLCustomDebug.logDebug(TAG, "ServerAuthCode will not be requested. WebClientId can't be null or empty!");
		}
	}

	private void setupGoogleSignInClient() {
		LLCustomDebug.logDebug(TAG, "Setup google sign in client");
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

		if (_isRequestServerAuthCode) {
			LLCustomDebug.logDebug(TAG, "Request server auth code");
			builder = builder.requestServerAuthCode(_webClientId);
		}

		// Scopes the last account already holds are added back, so a rebuilt client keeps them on
		// the next sign-in.
		if (hasPermission(LLGooglePermission.Profile)) {
			LLCustomDebug.logDebug(TAG, "Request profile");
			builder = builder.requestProfile();
		}

		if (hasPermission(LLGooglePermission.DriveAppFolder)) {
			LLCustomDebug.logDebug(TAG, "Request DriveAppFolder");
			builder = builder.requestScopes(Drive.SCOPE_APPFOLDER);
		}

		_googleSignInClient = GoogleSignIn.getClient(getCurrentActivity(), builder.build());
	}

	private void signIn() {
		LLCustomDebug.logDebug(TAG, "Interactive sign-in");
		_isConnecting = true;
		Intent intent = _googleSignInClient.getSignInIntent();
		// The result arrives as request code 5100 and is handled by handleResultSignIn.
		getCurrentActivity().startActivityForResult(intent, 5100);
	}

	/**
	 * On failure the server auth code is dropped. If isInteractive is true, signIn keeps
	 * _isConnecting set until the activity result arrives; otherwise the listeners hear the failure.
	 */
	private void silentSignIn(final boolean isInteractive) {
		LLCustomDebug.logDebug(TAG, "Try silent sign-in");
		_isConnecting = true;
		// The listener runs later, when the task completes. The caller returns before the outcome
		// is known.
		_googleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
				if (task.isSuccessful()) {
					LLCustomDebug.logDebug(TAG, "Silent sign-in is successful");
					GoogleSignInAccount account = task.getResult();
					onSignedIn(account);
				} else {
					LLCustomDebug.logDebug(TAG, "Silent sign-in is failed");
					_serverAuthCode = null;
					if (isInteractive)
						signIn();
					else {
						_isConnecting = false;
						notifyListeners(false);
					}
				}
			}
		});
	}

	public void authenticate(boolean silent) {
		LLCustomDebug.logDebug(TAG, "Call authenticate");
		// While a flow is in progress, no new one starts. Listeners immediately hear whether an
		// account is currently signed in.
		if (!_isConnecting) {
			// Cleared so a code from an earlier sign-in is not reported for this one. onSignedIn
			// sets it again only if a server auth code is requested.
			_serverAuthCode = null;

			// Silent mode passes true, so a failed silent attempt falls back to the interactive
			// screen.
			if (silent)
				silentSignIn(true);
			else
				signIn();
		}
		else {
			notifyListeners(isSignedIn());
		}
	}

	public LLInterfaces.ILLActivityListener getActivityListener() {
		return _activityListener;
	}

	public GoogleSignInAccount getLastSignedInAccount() {
		return GoogleSignIn.getLastSignedInAccount(getCurrentActivity());
	}

	public String getServerAuthCode() {
		// Never returns null. Callers get an empty string when no code has been received.
		return _serverAuthCode != null ? _serverAuthCode : "";
	}

	public boolean hasPermission(LLGooglePermission permission) {
		boolean hasPermission = false;

		// Any constant without a case here yields false.
		switch (permission) {
			case Profile:
				hasPermission = hasPermission(new Scope("profile"));
				break;
			case DriveAppFolder:
				hasPermission = hasPermission(Drive.SCOPE_APPFOLDER);
				break;
			case GamesLite:
				hasPermission = hasPermission(Games.SCOPE_GAMES_LITE);
				break;
		}

		return hasPermission;
	}

	public boolean isConnecting() {
		return _isConnecting;
	}

	public boolean isRequestedPermission(LLGooglePermission permission) {
		return _requestedPermissions.contains(permission);
	}

	public boolean isSignedIn() {
		return GoogleSignIn.getLastSignedInAccount(getCurrentActivity()) != null;
	}

	public void removeListener(ILLSignInListener listener) {
		_listeners.remove(listener);
	}

	public void requestPermission(LLGooglePermission permission, ILLPermissionListener listener) {
		_permissionCallback = listener;
		_requestedPermissions.add(permission);

		// When the scope is already held, the callback fires synchronously with true and no screen
		// is shown.
		if (hasPermission(permission)) {
			if (_permissionCallback != null) {
				_permissionCallback.onComplete(true);
				_permissionCallback = null;
			}
		}
		else {
			switch (permission) {
				case Profile:
					requestPermission(5101, new Scope("profile"));
					break;
				case DriveAppFolder:
					// The Drive request asks for games lite together with the app folder scope.
					requestPermission(5102, Games.SCOPE_GAMES_LITE, Drive.SCOPE_APPFOLDER);
					break;
				case GamesLite:
					requestPermission(5103, Games.SCOPE_GAMES_LITE);
					break;
			}
		}
	}

	public void setListener(ILLSignInListener listener) {
		// Listeners are never deduplicated. Adding the same one twice makes it fire twice per
		// outcome, in the order they were added.
		_listeners.add(listener);
	}

	public void signOut() {
		LLCustomDebug.logDebug(TAG, "Sign-out");

		if (isSignedIn())
			_googleSignInClient.signOut();
	}

	/**
	 * The instance is created once, when this holder class is first loaded by getInstance.
	 */
	private static class Singleton {
		private static final LLGoogleSignInConnector instance = new LLGoogleSignInConnector();

		private static LLGoogleSignInConnector getInstance() {
			return instance;
		}
	}
}
