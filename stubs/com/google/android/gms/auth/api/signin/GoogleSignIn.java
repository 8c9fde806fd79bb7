// Stand-in for Google Sign-In (sign-in service): the device keeps one signed-in account. Interactive
// sign-in and a request for more scopes each start a screen for result, answered as SignInHub
// says; the sign-in result carries the account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    static final String HUB = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) return false;
        for (Scope scope : scopes) {
            if (!account.grantedScopes.contains(scope.getScopeUri())) return false;
        }
        return true;
    }

    /** The account that the sign-in screen's result carries, which is now the signed-in one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        try {
            JSONObject account = new JSONObject(data.getStringExtra("account"));
            signedIn = new GoogleSignInAccount(account.getString("id"), account.optString("displayName"),
                data.getStringExtra("serverAuthCode"), new HashSet<>(data.getStringArrayListExtra("scopes")), account.optJSONArray("friends"));
            return Tasks.forResult(signedIn);
        } catch (JSONException | NullPointerException e) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "no account in the result")));
        }
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        ArrayList<String> asked = new ArrayList<>();
        for (Scope scope : scopes) asked.add(scope.getScopeUri());
        activity.startActivityForResult(new Intent().setClassName(activity, HUB).putStringArrayListExtra("scopes", asked), requestCode);
    }
}
