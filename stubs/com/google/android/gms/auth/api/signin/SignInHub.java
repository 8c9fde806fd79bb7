// Stand-in for Google Sign-In (sign-in service): Google's sign-in and consent screens, which the user
// (a test) answers. A sign-in gives the account the asked-for scopes, and a server auth code when
// one was asked for; allowing more scopes grants them to the signed-in account before the screen
// returns, as the real screen does.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public final class SignInHub {
    /** The result data of the sign-in screen when the user signs in with the account (JSON: id, displayName, friends). */
    public static Intent signIn(Intent request, String accountJson) {
        return new Intent().putExtra("account", accountJson)
            .putStringArrayListExtra("scopes", request.getStringArrayListExtra("scopes"))
            .putExtra("serverAuthCode", GoogleSignInClient.serverAuthCode(request.getStringExtra("serverClientId")));
    }

    /** The result code of the consent screen when the user allows or denies the scopes asked for. */
    public static int answer(Intent request, boolean allow) {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        if (!allow || account == null) return Activity.RESULT_CANCELED;
        ArrayList<String> scopes = request.getStringArrayListExtra("scopes");
        account.grantedScopes.addAll(scopes);
        return Activity.RESULT_OK;
    }
}
