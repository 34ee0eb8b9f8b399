// Stand-in for Play Games' SnapshotMetadataBuffer: a list of saved-game metadata.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.a_2;
import java.util.List;

public class SnapshotMetadataBuffer extends a_2<SnapshotMetadata> {
    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        super(items);
    }
}
