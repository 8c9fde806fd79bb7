// Stand-in for Google Play Games (game service): a player's saved games by name. A commit of a snapshot
// opened before another commit of the same name is a conflict. The next open with the manual policy
// reports it; any other policy resolves it by keeping the last good save and dropping the stale one.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    private static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_LAST_KNOWN_GOOD = 2;
    /**
     * Saves live only in this static map, keyed by player ID, and are lost when the process ends,
     * unlike the real client, which keeps them on the game service.
     */
    private static final Map<String, Map<String, Saved>> byPlayer = new HashMap<>();

    private final Map<String, Saved> saved;

    private static class Saved {
        byte[] data = new byte[0];
        int version;
        boolean conflict;
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return data == null;
        }

        public T getData() {
            return data;
        }
    }

    SnapshotsClient(Player player) {
        synchronized (byPlayer) {
            if (!byPlayer.containsKey(player.getPlayerId())) byPlayer.put(player.getPlayerId(), new HashMap<String, Saved>());
            saved = byPlayer.get(player.getPlayerId());
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (saved) {
            Saved snapshot = saved.get(name);
            if (snapshot == null && !createIfNotFound) {
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "no snapshot " + name)));
            }
            if (snapshot == null) {
                snapshot = new Saved();
                saved.put(name, snapshot);
            }
            if (conflictPolicy != RESOLUTION_POLICY_MANUAL) snapshot.conflict = false;
            return Tasks.forResult(new DataOrConflict<>(snapshot.conflict ? null : new Snapshot(name, snapshot.data, snapshot.version)));
        }
    }

    /**
     * The metadata change is ignored here, unlike the real client, which applies it to the saved
     * game.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (saved) {
            Saved stored = saved.get(snapshot.getMetadata().getUniqueName());
            if (stored == null) stored = new Saved();
            saved.put(snapshot.getMetadata().getUniqueName(), stored);
            if (stored.version != snapshot.openedVersion) {
                stored.conflict = true;
            } else {
                try {
                    stored.data = snapshot.getSnapshotContents().readFully();
                } catch (IOException e) {
                    return Tasks.forException(e);
                }
                stored.version++;
            }
            return Tasks.forResult(snapshot.getMetadata());
        }
    }

    /**
     * Releases nothing here, because the stub holds nothing open; the real client closes the
     * snapshot's contents.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        synchronized (saved) {
            saved.remove(metadata.getUniqueName());
        }
        return Tasks.forResult(metadata.getUniqueName());
    }
}
