// Stand-in for Google Sign-In (sign-in service): silent sign-in succeeds only for the account already
// signed in that holds the options' scopes, with a new server auth code when one is asked for.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.UUID;

public class GoogleSignInClient {
    private static final int SIGN_IN_REQUIRED = 4;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent().setClassName("com.google.android.gms", GoogleSignIn.HUB)
            .putStringArrayListExtra("scopes", new ArrayList<>(options.scopes))
            .putExtra("serverClientId", options.serverClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        if (account == null || !account.grantedScopes.containsAll(options.scopes)) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "sign-in required")));
        }
        GoogleSignIn.signedIn = new GoogleSignInAccount(account.getId(), account.getDisplayName(),
            serverAuthCode(options.serverClientId), account.grantedScopes, account.friends);
        return Tasks.forResult(GoogleSignIn.signedIn);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }

    static String serverAuthCode(String serverClientId) {
        // The code is made locally from a random UUID, unlike a real one, which Google's server
        // issues.
        return serverClientId == null ? null : "4/" + UUID.randomUUID();
    }
}
