// Stand-in for Play Games' SnapshotsClient: saved games per account in an in-process cloud, with versions and conflicts.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {
    /**
     * Saved games live only in this static map, so they vanish when the process ends and are
     * shared by every client with the same account name in it; the real client keeps them
     * remotely.
     */
    private static final Map<String, Map<String, Record>> CLOUD = new HashMap<>();
    private static long lastStamp;
    private static int lastConflict;

    private final Activity activity;
    private final String account;

    SnapshotsClient(Activity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    private static final class Record {
        byte[] bytes = new byte[0];
        SnapshotMetadata meta;
        int version;
        String conflictId;
        byte[] conflictBytes;
        SnapshotMetadata conflictMeta;
    }

    private static final class Opened extends Snapshot {
        final int version;

        Opened(SnapshotMetadata meta, byte[] bytes, int version) {
            super(meta, new SnapshotContents(bytes));
            this.version = version;
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        private DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot server;
        private final Snapshot conflicting;
        private final String id;

        private SnapshotConflict(Snapshot server, Snapshot conflicting, String id) {
            this.server = server;
            this.conflicting = conflicting;
            this.id = id;
        }

        public Snapshot getSnapshot() {
            return server;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return id;
        }
    }

    private static long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private Map<String, Record> records() {
        return CLOUD.computeIfAbsent(account, k -> new TreeMap<>());
    }

    private static <X> Task<X> fail(int status) {
        return Tasks.forException(new B2.b_2(status));
    }

    private static DataOrConflict<Snapshot> open(Record r) {
        Snapshot current = new Opened(r.meta, r.bytes, r.version);
        if (r.conflictId == null) {
            return new DataOrConflict<>(current, null);
        }
        Snapshot other = new Opened(r.conflictMeta, r.conflictBytes, r.version);
        return new DataOrConflict<>(null, new SnapshotConflict(current, other, r.conflictId));
    }

    public Task<DataOrConflict<Snapshot>> i(String name, boolean createIfNotFound, int conflictPolicy) {
        if (account == null) {
            return fail(4);
        }
        synchronized (CLOUD) {
            Record r = records().get(name);
            if (r == null) {
                if (!createIfNotFound) {
                    return fail(26570);
                }
                r = new Record();
                r.meta = new SnapshotMetadata(name, null, null, 0, stamp());
                records().put(name, r);
            }
            // conflictPolicy is ignored: a pending conflict is always handed back to the caller,
            // while the real client resolves it by itself under any policy but the manual one.
            return Tasks.forResult(open(r));
        }
    }

    public Task<SnapshotMetadata> c(Snapshot snapshot, SnapshotMetadataChange change) {
        if (account == null) {
            return fail(4);
        }
        if (!(snapshot instanceof Opened)) {
            return Tasks.forException(new IllegalArgumentException("snapshot was not opened by a store"));
        }
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            SnapshotMetadata old = snapshot.getMetadata();
            String name = old.getUniqueName();
            synchronized (CLOUD) {
                long now = stamp();
                String description = old.getDescription();
                Uri cover = old.getCoverImageUri();
                long played = old.getPlayedTime();
                if (change != null) {
                    if (change.getDescription() != null) {
                        description = change.getDescription();
                    }
                    if (change.getPlayedTimeMillis() >= 0) {
                        played = change.getPlayedTimeMillis();
                    }
                    if (change.getCoverImage() != null) {
                        cover = writeCover(name, now, change.getCoverImage());
                    }
                }
                SnapshotMetadata meta = new SnapshotMetadata(name, description, cover, played, now);
                Record r = records().computeIfAbsent(name, k -> new Record());
                if (r.meta != null && r.version == ((Opened) snapshot).version) {
                    r.bytes = bytes;
                    r.meta = meta;
                    r.version++;
                } else if (r.meta == null) {
                    r.bytes = bytes;
                    r.meta = meta;
                } else {
                    r.conflictId = "conflict-" + (++lastConflict);
                    r.conflictBytes = bytes;
                    r.conflictMeta = meta;
                }
                return Tasks.forResult(meta);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private Uri writeCover(String name, long stamp, Bitmap bitmap) throws IOException {
        File file = new File(activity.getCacheDir(),
                "cover_" + name.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + stamp + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot write cover " + file);
            }
        }
        return Uri.fromFile(file);
    }

    public Task<Void> g(Snapshot snapshot) {
        if (account == null) {
            return fail(4);
        }
        return Tasks.forResult(null);
    }

    public Task<M2.a_2<SnapshotMetadataBuffer>> b(boolean forceReload) {
        if (account == null) {
            return fail(4);
        }
        // forceReload is ignored: the list is always rebuilt from the map, with no remote reload.
        List<SnapshotMetadata> list = new ArrayList<>();
        synchronized (CLOUD) {
            for (Record r : records().values()) {
                list.add(r.meta);
            }
        }
        return Tasks.forResult(new M2.a_2<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<Intent> d(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        if (account == null) {
            return fail(4);
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot chosen) {
        if (account == null) {
            return fail(4);
        }
        try {
            byte[] bytes = chosen.getSnapshotContents().readFully();
            SnapshotMetadata m = chosen.getMetadata();
            synchronized (CLOUD) {
                Record r = records().get(m.getUniqueName());
                if (r == null || r.conflictId == null) {
                    return fail(26572);
                }
                if (!r.conflictId.equals(conflictId)) {
                    // Another commit came since: the newer conflict is reported instead.
                    return Tasks.forResult(open(r));
                }
                r.bytes = bytes;
                r.meta = new SnapshotMetadata(m.getUniqueName(), m.getDescription(), m.getCoverImageUri(),
                        m.getPlayedTime(), stamp());
                r.version++;
                r.conflictId = null;
                r.conflictBytes = null;
                r.conflictMeta = null;
                return Tasks.forResult(open(r));
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
