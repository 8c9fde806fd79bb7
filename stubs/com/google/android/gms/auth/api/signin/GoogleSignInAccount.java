// Stand-in for Google Sign-In (sign-in service): a signed-in account, its granted scopes, the server
// auth code it came with, and the player's friends (a JSON array of id and displayName).
package com.google.android.gms.auth.api.signin;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String serverAuthCode;
    final Set<String> grantedScopes;
    final JSONArray friends;

    GoogleSignInAccount(String id, String displayName, String serverAuthCode, Set<String> grantedScopes, JSONArray friends) {
        this.id = id;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = new HashSet<>(grantedScopes);
        this.friends = friends != null ? friends : new JSONArray();
    }

    /** Stand-in only: the friends the account signed in with, for the Play Games stand-in. */
    public JSONArray getFriends() {
        return friends;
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
