/*
 * Keeps the current game in cloud snapshots and decides, when a snapshot is read back, whether to
 * load it silently, ask the user or leave it alone. Every save starts with a version int (0 here),
 * then sessionId and lastId, then the game state, and loadSnapshot compares those ids with the
 * ones in memory to tell this session's saves from others. requestUpload marks the game dirty and
 * picks a new lastId, uploadGame writes it to currentSlot, and saveState copies it into an empty
 * or the oldest of slots 3 to 5. readState and writeState carry the ids and settings through a
 * data stream.
 */
package app.zenvadex;

import app.board.GameSettings;
import board.GameState;

import app.ui.UiAction;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class AutosaveManager extends DriveSnapshotBase {
    /**
     * Slot 1 is where currentSlot starts. Slot 2 is the name backupSnapshot passes on and reports
     * in its toast. Slots 3 to 5 are the rotating copies.
     */
    private final String slotPrefix = "Autosave_", slot1Name = "Autosave_1", slot2Name = "Autosave_2";
    /**
     * Highest rotating slot; saveToFreeSlot only considers slots 3 through this one.
     */
    private final int lastSlot = 5;

    /**
     * Both ids are written into every save; sessionId changes only on a reset or a load from
     * another slot, lastId on each requestUpload.
     */
    private int sessionId, lastId;
    public boolean enabled;
    /**
     * 0 asks the user, 1 loads without asking, any other value prepares the snapshot without
     * loading it; showSnapshots skips the automatic load entirely when this is 2.
     */
    public int mode;
    /**
     * lastId values this side has uploaded (uploadGame) or restored (readState); a snapshot
     * carrying one of them counts as its own. Cleared whenever a new sessionId is made.
     */
    private final Set usedIds = new HashSet();
    /**
     * Moves from slot 1 to slot 2 only when slot 1 holds a save with a positive version.
     */
    private String currentSlot = slot1Name;
    /**
     * Set by requestUpload and regenerateIds(true); cleared when uploadGame starts an upload or
     * when restoreSnapshot loads currentSlot itself.
     */
    private boolean needsUpload = false;

    private final Random random = new Random();

    /**
     * resetState gives fresh random ids; readState may replace them later.
     */
    public AutosaveManager(MainActivity activity) {
        super(activity);
        resetState();
    }

    @Override
    protected Task createSnapshotNamed(String name, boolean enqueued) {
        // Without a signed-in account the returned task fails at once.
        if (account == null) return Tasks.forException(new Exception("Not signed in"));

        // When enqueued, the bytes, thumbnail, description and played time are gathered inside the
        // lambda, so they reflect the game when the lambda runs, not when this method is called.
        if (enqueued)
            return enqueue(t -> saveNewSnapshot(name, buildSaveBytes(),
                    GameState.getThumbnail(activity), GameState.getDescription(activity), GameState.getPlayedTime(activity)));
        else
            return saveNewSnapshot(name, buildSaveBytes(),
                    GameState.getThumbnail(activity), GameState.getDescription(activity), GameState.getPlayedTime(activity));
    }

    @Override
    protected Task
    onSnapshotOpened(String name, boolean create, SnapshotsClient.DataOrConflict<Snapshot> result) {
        // No conflict: the opened snapshot is the result as is.
        if (!result.isConflict()) {
            return Tasks.forResult(result.getData());
        }

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        if (conflict != null) {
            // With create true the conflict is settled by timestamp without asking. Example:
            // server 1000 and conflicting 2000 picks the conflicting one; equal timestamps keep
            // the server copy, since the comparison is strict.
            if (create) {
                Snapshot serverContents = conflict.getSnapshot(), snapshot = conflict.getConflictingSnapshot();
                // Open the more recent snapshot
                Snapshot recent = (serverContents.getMetadata().getLastModifiedTimestamp() <
                        snapshot.getMetadata().getLastModifiedTimestamp()) ? snapshot : serverContents;
                // The resolution result goes back through continueOpenSecond into
                // onSnapshotOpened, so a further conflict is handled the same way.
                return Games.getSnapshotsClient(activity, account).resolveConflict(conflict.getConflictId(), recent).
                        r(r -> continueOpenSecond(this, name, create, r));
            } else {
                // Asks the user. Cancelling retries the same result with create true, and any
                // other failure is passed on.
                TaskCompletionSource<Snapshot> chooser = new TaskCompletionSource<>();
                // The server copy is offered on the first button, the conflicting copy on the
                // second.
                activity.messenger.showDialog(new ConflictChoiceDialog(chooser, conflict.getSnapshot(), conflict.getConflictingSnapshot()));
                return chooser.getTask().k(task -> {
                    if (task.q()) {
                        return Games.getSnapshotsClient(activity, account).resolveConflict(conflict.getConflictId(), task.n()).
                                r(r -> continueOpenFirst(this, name, create, r));
                    } else if (task.m() instanceof ConflictCancelledException)
                        return onSnapshotOpened(name, true, result);
                    else
                        return Tasks.forException(task.m());
                });
            }
        }

        // Reached only when isConflict is true but no conflict object is given; the data part of
        // the result is returned.
        return Tasks.forResult(result.getData());
    }

    /**
     * Static bridge used by the dialog path; forwards its arguments unchanged to onSnapshotOpened.
     */
    public static Task continueOpenFirst(AutosaveManager manager, String name, boolean create,
                                         SnapshotsClient.DataOrConflict<Snapshot> result) {
        return manager.onSnapshotOpened(name, create, result);
    }

    /**
     * Same forwarding as continueOpenFirst, used by the automatic timestamp path.
     */
    public static Task continueOpenSecond(AutosaveManager manager, String name, boolean create,
                                          SnapshotsClient.DataOrConflict<Snapshot> result) {
        return manager.onSnapshotOpened(name, create, result);
    }

    /**
     * Runs backupSnapshot, then chains prepareSnapshot on the same snapshot through a lambda that
     * ignores the backup's value; the game itself is not restored here.
     */
    Task resolveAndLoad(Snapshot snapshot) {
        return backupSnapshot(snapshot).k(task -> prepareSnapshot(snapshot));

    }

    /**
     * A backup happens only when autosave is enabled and the snapshot is not already slot 2 (for
     * example "Autosave_2" is never backed up onto itself); otherwise the task completes with the
     * snapshot's own metadata so callers can chain either way.
     */
    Task backupSnapshot(Snapshot snapshot) {
        if (enabled && !snapshot.getMetadata().getUniqueName().equals(slot2Name))
            return readSnapshotContents(slot2Name, snapshot).
                    g(m -> onBackupSaved(this, m));
        else
            return Tasks.forResult(snapshot.getMetadata());
    }

    public static void onBackupSaved(AutosaveManager manager, SnapshotMetadata metadata) {
        manager.showSavedToast(manager.slot2Name);
    }

    @Override
    protected void showSnapshots() {
        super.showSnapshots();

        Fragment menu = activity.w().l0("Settings");
        if (menu != null) {
            Fragment cloud = menu.B().l0("Cloud Settings");
            if (cloud != null)
                ((SettingsFragment) cloud).refreshVisibility();
        }

        // Mode 2 never loads on its own. Otherwise currentSlot is opened and handed to
        // loadSnapshot, which may switch slots and call this method again.
        if (enabled && mode != 2)
            enqueue(task ->
                    openSnapshot(currentSlot, false).e(this::onSignInFailure).
                            r(r -> loadSnapshotResult(this, r)));
    }

    /**
     * Static bridge to the private loadSnapshot for use inside the lambda.
     */
    public static Task loadSnapshotResult(AutosaveManager manager, Snapshot snapshot) {
        return manager.loadSnapshot(snapshot);
    }

    private Task loadSnapshot(Snapshot snapshot) {
        // While the activity is finishing or destroyed no dialog is shown and nothing is loaded.
        if (activity.isFinishing() || activity.isDestroyed())
            return prepareSnapshot(snapshot);

        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            int version = dis.readInt();
            // A positive version is a format this code does not read. Slot 1 then hands over to
            // slot 2 and showSnapshots retries there; once on slot 2 there is no further switch,
            // so the retry cannot repeat.
            if (version > 0) {
                Task task = prepareSnapshot(snapshot);

                if (currentSlot.equals(slot1Name)) {
                    currentSlot = slot2Name;
                    showSnapshots();
                }

                return task;
            } else {
                int session = dis.readInt(), last = dis.readInt();
                // Same session: a lastId that is current or in usedIds means nothing new, e.g.
                // after uploading lastId 42 a snapshot carrying 42 is only prepared. Any other
                // lastId is handled according to mode.
                if (session == sessionId) {
                    if (lastId == last || usedIds.contains(last))
                        return prepareSnapshot(snapshot);
                    else if (mode == 0) { // Ask the user
                        TaskCompletionSource<SnapshotMetadata> chooser = new TaskCompletionSource<>();
                        activity.messenger.showDialog(new ConflictResolveDialog(chooser, false, snapshot, null));
                        return chooser.getTask();
                    } else if (mode == 1) { // Always load
                        return restoreSnapshot(snapshot, true);
                    } else
                        return prepareSnapshot(snapshot);
                } else { // Saved by a different session
                    // A different session asks the user whatever mode is set.
                    TaskCompletionSource<SnapshotMetadata> chooser = new TaskCompletionSource<>();
                    // saveFirst true saves the current game to a rotating slot before the other
                    // session's save replaces it.
                    activity.messenger.showDialog(new ConflictResolveDialog(chooser, true, snapshot, null));
                    return chooser.getTask();
                }
            }
        } catch (Exception e) {
            // Any read failure, such as an EOFException from data too short for the three ints,
            // fails the returned task.
            e.printStackTrace();
            return Tasks.forException(e);
        }
    }

    Task restoreSnapshot(Snapshot snapshot, boolean showToast) {
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            int version = dis.readInt();
            // Newer formats are refused with a message, and the snapshot is still prepared below.
            if (version > 0)
                activity.messenger.send(UiAction.DIALOG_TEXT, R.string.backup_too_new);
            else {
                // The ids are adopted only once GameState.read has loaded the game, so a save that
                // fails to read leaves them as they were.
                int savedSessionId = dis.readInt();
                int savedLastId = dis.readInt();

                GameState.read(activity, dis);
                sessionId = savedSessionId;
                lastId = savedLastId;
                activity.messenger.send(UiAction.REMOVE_DIALOGS);
                activity.gameView.refresh();

                // Loaded from another slot, such as a backup. A new session id forces an upload.
                // When enabled, currentSlot is reopened, backed up and then overwritten by
                // uploadGame.
                if (!snapshot.getMetadata().getUniqueName().equals(currentSlot)) {
                    regenerateIds(true);

                    // This path returns the chained task in place of prepareSnapshot, so the load
                    // toast is not shown.
                    if (enabled) // Fix the cached snapshot
                        return openSnapshot(currentSlot, false).
                                r(r -> resolveAndLoad(r)).k(t -> uploadGame(false));
                } else { // Don't resave the game
                    needsUpload = false;
                }

                if (showToast)
                    activity.messenger.send(UiAction.SHOW_TOAST, R.string.load_successful);
            }
        } catch (Exception e) {
            // Any failure, including one inside GameState.read, shows the error and still falls
            // through to prepareSnapshot.
            activity.messenger.send(UiAction.DIALOG_TEXT, R.string.load_error);
        }

        return prepareSnapshot(snapshot);
    }

    private Task saveToSlot(byte[] data, Bitmap image, String description, long playedTime) {
        // saveToFreeSlot reads the map as slot name to Long timestamp.
        return loadSnapshotTimestamps().r(m -> saveToFreeSlot(this, data, image, description, playedTime, (HashMap) m));
    }

    public static Task saveToFreeSlot(AutosaveManager manager, byte[] data, Bitmap image, String description, long playedTime, HashMap m) {
        // An empty slot wins, then the oldest; ties keep the lower slot. Example: {3:300, 4:100,
        // 5:200} gives 4, since 300 > 100 moves to 4 and 100 > 200 does not. With slot 3 missing
        // the choice stays at 3.
        int saveTo = 3;
        for (int i = 4; i <= manager.lastSlot; i++) {
            if (m.get(manager.slotPrefix + saveTo) != null && (m.get(manager.slotPrefix + i) == null ||
                    ((Long) m.get(manager.slotPrefix + saveTo)) > ((Long) m.get(manager.slotPrefix + i))))
                saveTo = i;
        }
        // Effectively final copy so the lambda can capture the chosen slot.
        final int fSaveTo = saveTo;
        return manager.saveNewSnapshot(manager.slotPrefix + saveTo, data, image, description, playedTime).g(metadata -> onSlotSaved(manager, fSaveTo, (SnapshotMetadata) metadata));
    }

    public static void onSlotSaved(AutosaveManager manager, int saveTo, SnapshotMetadata m) {
        manager.showSavedToast(manager.slotPrefix + saveTo);
    }

    private void showSavedToast(String slot) {
        // The slot name fills the format, e.g. "Autosave_4".
        activity.messenger.send(UiAction.SHOW_TOAST, String.format(activity.getString(R.string.save_autosave), slot));
    }

    public void requestUpload() {
        // needsUpload is set first, so the call below always picks a new lastId.
        needsUpload = true;
        regenerateIds(false);
    }

    public void autoSave() {
        // Queued rotating-slot save of the current game.
        saveState(true);
    }

    public void syncNow() {
        // Queued upload to currentSlot; does nothing unless enabled and needsUpload is set.
        uploadGame(true);
    }

    /**
     * reupload starts a new session and forgets used ids; otherwise lastId changes only while an
     * upload is pending. The increment makes sure a repeated random value still changes the id;
     * Integer.MAX_VALUE wraps to Integer.MIN_VALUE, which still differs.
     */
    void regenerateIds(boolean reupload) {
        if (reupload) {
            int oldId = sessionId;
            sessionId = random.nextInt();
            if (oldId == sessionId)
                sessionId++;
            needsUpload = true;
            usedIds.clear();
        } else if (needsUpload) {
            int oldId = lastId;
            lastId = random.nextInt();
            if (oldId == lastId)
                lastId++;
        }
    }

    public Task saveState(boolean enqueued) {
        if (account == null) return Tasks.forException(new Exception("Not signed in"));
        // Unlike the enqueued path of createSnapshotNamed, the data is taken now, before any
        // queuing.
        byte[] bytes = buildSaveBytes();
        Bitmap image = GameState.getThumbnail(activity);
        String desc = GameState.getDescription(activity);
        long time = GameState.getPlayedTime(activity);
        // Disabled autosave or an empty game completes with a null result and writes nothing.
        if (enabled && !GameState.isEmpty(activity)) {
            if (enqueued)
                return enqueue(t -> saveToSlot(bytes, image, desc, time));
            else
                return saveToSlot(bytes, image, desc, time);
        } else
            return Tasks.forResult(null);
    }

    private byte[] buildSaveBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // loadSnapshot and restoreSnapshot read these fields back in the same order.
            dos.writeInt(0); // Version
            dos.writeInt(sessionId);
            dos.writeInt(lastId);
            GameState.write(activity, dos);
        } catch (Exception w) {
        }
        return baos.toByteArray();
    }

    public void resetState() {
        // Fresh random ids, automatic sign-in on, autosave enabled and mode 0 (ask).
        sessionId = random.nextInt();
        lastId = random.nextInt();
        autoSignIn = true;
        enabled = true;
        mode = 0;
    }

    public void readState(DataInputStream dis) throws IOException {
        // The fields are read only from settings version 19, autoSignIn only from 21; older data
        // keeps the resetState values. The order must match writeState.
        if (GameSettings.version >= 19) {
            sessionId = dis.readInt();
            lastId = dis.readInt();
            enabled = dis.readBoolean();
            mode = dis.readInt();
        }
        if (GameSettings.version >= 21)
            autoSignIn = dis.readBoolean();

        // Counts the restored lastId as used, so a snapshot carrying it is treated as this
        // session's own.
        usedIds.add(lastId);
    }

    public void writeState(DataOutputStream dos) throws IOException {
        // Always writes the newest layout, in the order readState expects.
        dos.writeInt(sessionId);
        dos.writeInt(lastId);
        dos.writeBoolean(enabled);
        dos.writeInt(mode);

        dos.writeBoolean(autoSignIn);
    }

    @Override
    Task onSnapshotLoaded(Snapshot snapshot) {
        // Same as a dialog-driven load but without the success toast.
        return restoreSnapshot(snapshot, false);
    }

    @Override
    protected Task uploadGame(boolean enqueued) {
        if (account == null) return Tasks.forException(new Exception("Not signed in"));

        if (enabled) {
            if (needsUpload) {
                // The flag is cleared and lastId recorded before the upload finishes, so reading
                // this save back later is recognised as its own.
                needsUpload = false;
                usedIds.add(lastId);
                return createSnapshotNamed(currentSlot, enqueued);
            } else {
                return Tasks.forResult(null);
            }
        } else {
            return Tasks.forResult(null);
        }
    }
}
