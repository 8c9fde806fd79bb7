// Stand-in for Google Play Games (game service): the player of a signed-in account, or a friend.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(GoogleSignInAccount account) {
        this(account.getId(), account.getDisplayName());
    }

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
