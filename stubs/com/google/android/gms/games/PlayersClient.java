// Stand-in for Google Play Games (game service): the signed-in player, and the friends its account
// signed in with.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player(account));
    }

    /** The first page of the player's friends. */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        JSONArray friends = account.getFriends();
        List<Player> page = new ArrayList<>();
        for (int i = 0; i < friends.length() && i < pageSize; i++) {
            JSONObject friend = friends.optJSONObject(i);
            page.add(new Player(friend.optString("id"), friend.optString("displayName")));
        }
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(page)));
    }
}
