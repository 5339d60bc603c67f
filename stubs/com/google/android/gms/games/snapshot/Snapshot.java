// Stand-in for Google Play services' Snapshot (Play Games services, not served here): an open saved
// game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
