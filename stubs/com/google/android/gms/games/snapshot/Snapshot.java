// Stand-in for Google Play Games (game service): an open snapshot, with the version it was opened at.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    public final int openedVersion;

    public Snapshot(String name, byte[] data, int openedVersion) {
        metadata = new SnapshotMetadata(name);
        contents = new SnapshotContents(data);
        this.openedVersion = openedVersion;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
