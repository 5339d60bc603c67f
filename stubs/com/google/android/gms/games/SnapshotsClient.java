// Stand-in for Google Play services' SnapshotsClient (Play Games services, not served here): saved
// games are kept per name as files in the app's files dir ("snapshots/<name>"). open reads one
// (creating it when asked), commitAndClose stores what was written to it; no conflicts arise here.
// The select-snapshot intent carries the title and the names of the saved games (extra "snapshots").
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final File dir;
    private final GoogleSignInAccount account;

    SnapshotsClient(Context context, GoogleSignInAccount account) {
        this.dir = new File(context.getFilesDir(), "snapshots");
        this.account = account;
    }

    /**
     * The stub ignores allowAddButton, allowDelete and maxSnapshots, which shape the select screen
     * in Play Games, and lists every saved name.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        if (account == null) {
            return Tasks.forException(new ApiException(4));
        }
        String[] names = dir.list();
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("snapshots", names == null ? new String[0] : names));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        File file = new File(dir, name);
        if (account == null) {
            return Tasks.forException(new ApiException(4));
        }
        if (!file.exists() && !createIfNotFound) {
            // 26570 is SNAPSHOT_NOT_FOUND.
            return Tasks.forException(new ApiException(26570));
        }
        try {
            dir.mkdirs();
            file.createNewFile();
            return Tasks.forResult(new DataOrConflict<>(new OpenSnapshot(file, Files.readAllBytes(file.toPath()))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * conflictPolicy is ignored here, unlike Play Games, which resolves conflicts with it; the
     * stub never reports a conflict, so getData holds the snapshot.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    /**
     * metadataChange is ignored here, unlike Play Games, which applies it to the saved game's
     * metadata; the returned metadata is empty.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        OpenSnapshot open = (OpenSnapshot) snapshot;
        try {
            Files.write(open.file.toPath(), open.bytes);
            return Tasks.forResult(new SnapshotMetadata() {
            });
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    private static class OpenSnapshot implements Snapshot, SnapshotContents {
        final File file;
        byte[] bytes;

        OpenSnapshot(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public boolean writeBytes(byte[] content) {
            bytes = content.clone();
            return true;
        }

        @Override
        public byte[] readFully() {
            return bytes;
        }
    }
}
