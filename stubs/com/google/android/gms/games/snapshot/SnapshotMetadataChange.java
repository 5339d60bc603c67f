// Stand-in for Google Play services' SnapshotMetadataChange (Play Games services, not served here):
// the cover image and description committed with a saved game.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
    public static final class Builder {
        /**
         * Argument ignored, unlike Play services.
         */
        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
