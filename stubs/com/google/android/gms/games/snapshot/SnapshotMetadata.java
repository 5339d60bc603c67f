// Stand-in for Google Play services' SnapshotMetadata (Play Games services, not served here): what
// a commit returns.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
}
