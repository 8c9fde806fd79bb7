// Stand-in for Google Sign-In (sign-in service): a signed-in account, its granted scopes and the server
// auth code it came with.
package com.google.android.gms.auth.api.signin;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String serverAuthCode;
    final Set<String> grantedScopes;

    GoogleSignInAccount(String id, String displayName, String serverAuthCode, Set<String> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = new HashSet<>(grantedScopes);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
