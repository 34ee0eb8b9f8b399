// Stand-in for Play Games' SnapshotMetadataChange: what a commit changes in a saved game's metadata.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
    private final String description;
    private final long playedTime;
    private final Bitmap cover;

    private SnapshotMetadataChange(String description, long playedTime, Bitmap cover) {
        this.description = description;
        this.playedTime = playedTime;
        this.cover = cover;
    }

    /** The new description, null to keep it. */
    public String getDescription() {
        return description;
    }

    /** The new played time, negative to keep it. */
    public long getPlayedTimeMillis() {
        return playedTime;
    }

    /** The new cover image, null to keep it. */
    public Bitmap getCoverImage() {
        return cover;
    }

    public static class Builder {
        private String description;
        private long playedTime = -1;
        private Bitmap cover;

        public Builder setCoverImage(Bitmap cover) {
            this.cover = cover;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTime) {
            this.playedTime = playedTime;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, playedTime, cover);
        }
    }
}
