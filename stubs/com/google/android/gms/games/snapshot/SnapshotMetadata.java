// Stand-in for Play Games' SnapshotMetadata: name, description, cover, played time and last change of a saved game.
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain class with five fields; the real SnapshotMetadata is an interface that also carries
 * game, owner, progress and device details.
 */
public class SnapshotMetadata implements Parcelable {
    public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), Uri.CREATOR.createFromParcel(in),
                    in.readLong(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    private final String uniqueName;
    private final String description;
    private final Uri coverImageUri;
    private final long playedTime;
    private final long lastModified;

    public SnapshotMetadata(String uniqueName, String description, Uri coverImageUri, long playedTime,
            long lastModified) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.coverImageUri = coverImageUri;
        this.playedTime = playedTime;
        this.lastModified = lastModified;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public Uri getCoverImageUri() {
        return coverImageUri;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        Uri.writeToParcel(out, coverImageUri);
        out.writeLong(playedTime);
        out.writeLong(lastModified);
    }
}
