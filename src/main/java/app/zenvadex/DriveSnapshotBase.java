/*
 * Signs the player in to Google Play Games and stores games as snapshots. All snapshot work is
 * chained through one pending task, so queued operations run in order. Sign-in state lives in
 * account and the autoSignIn flags, and the sign-in scopes can be narrowed at run time. Two
 * activity-result launchers bring results back: one for the sign-in screen and one for the
 * snapshot picker, which either loads the chosen save or creates a new one under a free "Save_N"
 * name. Subclasses supply the upload, create, open-conflict and loaded steps.
 */
package app.zenvadex;

import A2.g_2;

import B2.b_2;

import M2.d_2;

import app.screens.BaseScreen;
import app.ui.UiAction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;

import e.c_2;

import java.util.HashMap;

public abstract class DriveSnapshotBase
{
    /**
     * Starts true, so a sign-in-required error from a silent attempt may open the sign-in screen.
     * A cancelled sign-in clears it and a successful one sets it again.
     */
    protected boolean autoSignIn = true;
    /**
     * Holds autoSignIn as it was when startSignIn began, so the result handler can tell whether
     * the flag changed and the menu needs refreshing.
     */
    private boolean previousSignIn;
    protected GoogleSignInAccount account;
    protected MainActivity activity;
    /**
     * Asks for both d_2.b and d_2.c scopes at first. handleSnapshotFailure may rebuild it with
     * d_2.b only, and needsSignIn checks the account against whatever scopes it holds now.
     */
    private GoogleSignInOptions signInOptions = new GoogleSignInOptions.a_2(GoogleSignInOptions.n)
        .d(d_2.b, d_2.c).a();
    private c_2 snapshotLauncher;
    private c_2 signInLauncher;
    /**
     * Tail of the operation chain. It starts as a finished task with a null result, so the first
     * enqueued operation has something to follow.
     */
    private Task pendingTask;

    public DriveSnapshotBase(MainActivity activity)
    {
        this.activity = activity;
        pendingTask = Tasks.forResult(null);

        registerSignInLauncher();
        registerSnapshotLauncher();
    }

    private void resetPending()
    {
    }

    /**
     * Acts only on a b_2 with status 4 while the held account still passes the scope check. It
     * then clears the account, signs out and starts sign-in again once the sign-out task reports
     * through c.
     */
    private void recoverFromSignInError(Exception exc)
    {
        // Status code 4: sign-in required
        if((exc instanceof b_2) && ((b_2) exc).b() == 4
            && account != null && a_2.d(account, signInOptions.K0()))
        {
            account = null;
            signOut().c(task -> this.startSignIn());
        }
    }

    private void registerSignInLauncher()
    {
        // Register signin activity launcher
        signInLauncher = activity.registerForActivityResult(new f.c_2(), activityResult ->
        {
            if(activityResult.d() == Activity.RESULT_OK)
            {
                Intent intent = activityResult.c();
                // A missing intent returns straight away, which also skips the menu refresh below.
                if(intent == null) return;
                x2.b_2 result = v2.a_2.d.a(intent);
                if(result != null)
                {
                    if(result.b())
                    {
                        account = result.a();
                        autoSignIn = true;
                    }
                    else
                    {
                        activity.messenger.send(UiAction.SHOW_TOAST, R.string.msg_googleplay_signin_failed);
                    }
                }
            }
            // Cancelling turns off automatic sign-in, so a later status-4 error from a silent
            // attempt will not reopen this screen.
            if(activityResult.d() == Activity.RESULT_CANCELED)
            {
                autoSignIn = false;
            }
            // startSignIn saved the old flag and cleared autoSignIn. For example, old flag true
            // followed by a cancel leaves false, so the menu is refreshed. A success with old flag
            // true leaves true, so no refresh happens.
            if(autoSignIn != previousSignIn)
            {
                activity.menu.refresh(true);
            }
        });
    }

    private void registerSnapshotLauncher()
    {
        // Register activity launcher
        snapshotLauncher = activity.registerForActivityResult(new f.c_2(), activityResult ->
        {
            // Clears the indicator that startSaving shows, whatever the picker returned.
            activity.messenger.send(UiAction.REMOVE_CONNECTING);
            if(activityResult.d() == Activity.RESULT_OK)
            {
                Intent intent = activityResult.c();
                if(intent == null) return;

                if(intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA"))
                {
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra(
                        "com.google.android.gms.games.SNAPSHOT_METADATA");
                    loadSnapshot(snapshotMetadata.getUniqueName());
                }
                else if(intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW"))
                {
                    enqueue(task -> loadSnapshotNames().r(names ->
                    {
                        // Picks the lowest free number. With saves Save_1 and Save_2 present,
                        // index runs 1, 2, 3 and the new snapshot is named Save_3.
                        int index = 1;
                        while(com.google.android.gms.common.util.b_2.c((String[]) names, "Save_" + index))
                            index++;

                        return createSnapshotNamed("Save_" + index, false);
                    }));
                }
            }
        });
    }

    private void handleSnapshotFailure(Exception exc)
    {
        // Matches the exact error text only. Any other failure is ignored here.
        if(exc.getMessage() != null && exc.getMessage().equals(
            "Must include Drive.SCOPE_APPFOLDER to use snapshots!"))
        {
            activity.messenger.send(UiAction.SHOW_TOAST, R.string.msg_googleplay_snapshot_failed);
            // Drops the d_2.c scope only once. A later failure, with that scope already gone,
            // shows only the toast, so sign-out and sign-in do not loop.
            if(signInOptions.L0().contains(d_2.c))
            {
                signInOptions = new GoogleSignInOptions.a_2(GoogleSignInOptions.n)
                    .d(d_2.b).a();
                signOut().c(task -> this.startSignIn());
            }
        }
    }

    /**
     * Each call chains op onto the current tail through k and makes the result the new tail.
     * Callers get that task to attach their own listeners.
     */
    protected Task enqueue(j3.b_2 op)
    {
        this.pendingTask = this.pendingTask.k(op);
        return this.pendingTask;
    }

    protected Task prepareSnapshot(Snapshot snapshot)
    {
        return Games.getSnapshotsClient(activity, account)
            .g(snapshot)
            .r(v -> Tasks.forResult(snapshot.getMetadata()));
    }

    protected Task<SnapshotMetadata> readSnapshotContents(String filename, Snapshot snapshot)
    {
        byte[] data;
        try
        {
            // A read failure turns into a failed task, and nothing else is attempted.
            data = snapshot.getSnapshotContents().readFully();
        }
        catch(Exception exc)
        {
            return Tasks.forException(exc);
        }

        String coverDescription = snapshot.getMetadata().getDescription();
        if(coverDescription == null)
            coverDescription = "";

        // Stored descriptions begin with the unique name and a newline (see writeSnapshot). Only
        // the first line is dropped, so "Save_2\nLevel 3" becomes "Level 3".
        if(coverDescription.contains("\n"))
        {
            coverDescription = coverDescription.substring(coverDescription.indexOf("\n") + 1);
        }

        Uri coverImageUri = snapshot.getMetadata().getCoverImageUri();
        long playTime = snapshot.getMetadata().getPlayedTime();

        // Copied into a final local so the lambda below can capture it.
        String finalCoverDescription = coverDescription;
        // Loads the cover first, then opens filename with create set, and writes the read bytes,
        // cover, description and play time into it. A failed cover load leaves cover null.
        return loadCoverImage(coverImageUri).k(task -> openSnapshot(filename, true)
            .r(opened ->
            {
                Bitmap cover = null;
                if(task.q()) cover = (Bitmap) task.n();

                return writeSnapshot(opened, data, cover, finalCoverDescription, playTime);
            }));
    }

    public boolean isServicesAvailable()
    {
        // Any code other than 0 or 9 counts as available when g_2.m().j accepts it.
        int cur = g_2.m().g(activity);

        // 0: services available
        if(cur == 0)
            return true;

        // 9: invalid services installation
        if(cur == 9 || !g_2.m().j(cur))
            return false;

        return true;
    }

    public void startSignIn()
    {
        // autoSignIn stays false until the sign-in launcher reports success.
        previousSignIn = autoSignIn;
        autoSignIn = false;

        // The sign-in intent is built only after the n(activity) task succeeds. Both a failed task
        // and a failed launch show the same toast.
        g_2.m().n(activity)
            .g(task ->
            {
                com.google.android.gms.auth.api.signin.b_2 signInClient = a_2.a(activity,
                    signInOptions);
                Intent intent = signInClient.B();

                try
                {
                    signInLauncher.a(intent);
                }
                catch(Exception exc)
                {
                    activity.messenger.send(UiAction.SHOW_TOAST, R.string.msg_googleplay_signin_failed);
                }
            })
            .e(exc -> activity.messenger.send(UiAction.SHOW_TOAST, R.string.msg_googleplay_signin_failed));
    }

    public boolean isSignedIn()
    {
        return !needsSignIn();
    }

    protected Task loadCoverImage(Uri coverImageUri)
    {
        // Turns the ImageManager callback into a Task. In this code the task is only ever
        // completed with a result, possibly null, never with an error.
        TaskCompletionSource<Bitmap> completionSource = new TaskCompletionSource<>();
        ImageManager.a(activity).b(
            (uri, drawable, isRequestedDrawable) ->
            {
                Bitmap cover = null;

                if(drawable instanceof BitmapDrawable)
                    cover = ((BitmapDrawable) drawable).getBitmap();

                // A drawable that is not a bitmap is drawn onto a new ARGB_8888 bitmap. A
                // non-positive intrinsic size, such as -1, falls back to BaseScreen's default
                // width or height.
                if(cover == null && drawable != null)
                {
                    cover = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth()
                            : BaseScreen.defaultWidth,
                        drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight()
                            : BaseScreen.defaultHeight,
                        Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cover);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }

                completionSource.setResult(cover);
            }, coverImageUri);
        return completionSource.getTask();
    }

    public void loadSnapshot(String filename)
    {
        // Queued so it runs after earlier snapshot work. The snapshot is opened without create and
        // then passed to onSnapshotLoaded.
        enqueue(task -> openSnapshot(filename, false)
            .r(snapshot -> onSnapshotLoaded(snapshot)));
    }

    public void trySilentSignIn()
    {
        // The local account hides the field. The field is set only when the last signed-in account
        // passes the scope check, or when silent sign-in succeeds.
        GoogleSignInAccount account = a_2.c(activity);
        if(a_2.d(account, signInOptions.K0()))
        {
            this.account = account;
            showSnapshots();
            return;
        }

        com.google.android.gms.auth.api.signin.b_2 signInClient = a_2
            .a(activity, signInOptions);
        signInClient.E().b(activity, task ->
        {
            if(task.q())
            {
                this.account = task.n();
                showSnapshots();
            }
            else
            {
                // A failure goes through handleSignInError with manual false, so the sign-in
                // screen opens only while autoSignIn is set.
                onSignInFailure(task.m());
            }
        });
    }

    protected void showSnapshots()
    {
        d_2.a(activity, account).f(activity.findViewById(android.R.id.content));
    }

    protected Task<Snapshot> openSnapshot(String filename, boolean create)
    {
        SnapshotsClient snapshotsClient =
            Games.getSnapshotsClient(activity, account);

        // The ConflictChoiceDialog count is reset only for plain opens, not when the open is part
        // of creating or overwriting a save.
        if(!create)
            ConflictChoiceDialog.resetShowCount();

        return snapshotsClient.i(filename, create, -1)
            .e(exc ->
            {
                handleSnapshotFailure(exc);
                recoverFromSignInError(exc);
            })
            .r(snapshotResult -> onSnapshotOpened(filename, create, snapshotResult))
            .g(snapshot ->
            {
            });
    }

    protected void onSignInFailure(Exception exc)
    {
        handleSignInError(exc, false);
    }

    /**
     * Status 4 opens sign-in if automatic sign-in is on or the user started the action. Other
     * codes, and exceptions that are not b_2, are ignored.
     */
    protected void handleSignInError(Exception exc, boolean manual)
    {
        if(!(exc instanceof b_2)) return;
        switch(((b_2) exc).b())
        {
            case 4: // sign-in required
                if(autoSignIn || manual) startSignIn();
                break;
        }
    }

    public boolean needsSignIn()
    {
        // Checks against the current signInOptions, so narrowing the scopes can change the answer
        // for the same account.
        return account == null || !a_2.d(account, signInOptions.K0());
    }

    public Task signOut()
    {
        com.google.android.gms.auth.api.signin.b_2 signInClient = a_2.a(activity,
            signInOptions);

        // Local state is cleared before the returned sign-out task finishes, so needsSignIn is
        // true right away.
        account = null;
        autoSignIn = false;
        return signInClient.D();
    }

    protected Task loadSnapshotNames()
    {
        // Errors are swallowed by the empty e listener. The i continuation yields null for a
        // failed load and an empty array for no saves.
        return Games.getSnapshotsClient(activity, account)
            .b(true)
            .e(exc -> {})
            .i(task ->
            {
                if(!task.q())
                    return null;

                SnapshotMetadataBuffer snapshots =
                    (SnapshotMetadataBuffer) ((M2.a_2) task.n()).a();

                String[] names;
                if(snapshots == null || snapshots.getCount() == 0)
                {
                    names = new String[0];
                }
                else
                {
                    names = new String[snapshots.getCount()];
                    for(int index = 0; index < names.length; index++)
                        names[index] = snapshots.get(index)
                            .getUniqueName();
                }

                // The metadata buffer is released only after every unique name has been copied out
                // of it.
                if(snapshots != null)
                    snapshots.release();

                return names;
            });
    }

    /**
     * Same load as loadSnapshotNames, but it maps each unique name to its last-modified timestamp.
     * Failure gives null and no saves give an empty map.
     */
    protected Task loadSnapshotTimestamps()
    {
        return Games.getSnapshotsClient(activity, account)
            .b(true)
            .e(exc -> {})
            .i(task ->
            {
                if(!task.q())
                    return null;

                SnapshotMetadataBuffer snapshots =
                    (SnapshotMetadataBuffer) ((M2.a_2) task.n()).a();
                HashMap<String, Long> values = new HashMap<>();

                if(snapshots != null)
                {
                    for(SnapshotMetadata snapshot : snapshots)
                    {
                        values.put(snapshot.getUniqueName(), snapshot.getLastModifiedTimestamp());
                    }
                }

                if(snapshots != null)
                    snapshots.release();

                return values;
            });
    }

    protected abstract Task uploadGame(boolean enqueued);

    protected abstract Task createSnapshotNamed(String filename, boolean enqueued);

    protected abstract Task<Snapshot> onSnapshotOpened(String filename, boolean create,
        SnapshotsClient.DataOrConflict<Snapshot> snapshotResult);

    abstract Task onSnapshotLoaded(Snapshot snapshot);

    public void startSaving()
    {
        // Does nothing without an account, so no connecting indicator is left showing.
        if(account == null) return;
        activity.messenger.send(UiAction.CONNECTING);
        SnapshotsClient snapshotsClient =
            Games.getSnapshotsClient(activity, account);

        Task chain = enqueue(task ->
        {
            // The game is uploaded first, and the picker intent is requested only after that task
            // completes.
            Task upload = uploadGame(false);
            // The picker intent uses the localized default name and the -1 argument. The picker's
            // result comes back through snapshotLauncher.
            return upload.k(task2 ->
            {
                String defaultName = activity.getString(R.string.snapshot_default_name);
                return snapshotsClient
                    .d(defaultName, true,
                        true,
                        -1);
            });
        });

        resetPending();
        // On success the picker intent is launched. On failure the indicator is removed, and
        // sign-in is treated as user-started, so a status-4 error opens sign-in even when
        // autoSignIn is off.
        chain.g(result -> snapshotLauncher.a(result))
            .e(exc ->
            {
                activity.messenger.send(UiAction.REMOVE_CONNECTING);
                handleSignInError(exc, true);
                handleSnapshotFailure(exc);
            });
    }

    protected Task writeSnapshot(Snapshot snapshot, byte[] data, Bitmap cover,
        String coverDescription, long playTimeMillis)
    {
        String uniqueName = snapshot.getMetadata().getUniqueName();
        // Prefixes the unique name as a first line, which readSnapshotContents strips again. Name
        // Save_3 and text "Level 2" give "Save_3\nLevel 2".
        String newDescription = uniqueName + "\n" + coverDescription;

        snapshot.getSnapshotContents().writeBytes(data);

        SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
            .setCoverImage(cover)
            .setDescription(newDescription)
            .setPlayedTimeMillis(playTimeMillis)
            .build();

        SnapshotsClient snapshotsClient =
            Games.getSnapshotsClient(activity, account);

        // The bytes written above are committed through c together with the new cover, description
        // and played time.
        return snapshotsClient.c(snapshot, metadata);
    }

    protected Task saveNewSnapshot(String filename, byte[] data, Bitmap cover,
        String coverDescription, long playTimeMillis)
    {
        // Opens the snapshot with create set, then writes the given data into the snapshot taken
        // from that task's result. Its success and failure listeners are empty.
        return openSnapshot(filename, true)
            .k(t1 -> writeSnapshot(t1.n(), data, cover,
                coverDescription, playTimeMillis))
            .e(exc ->
            {
            })
            .g(metadata ->
            {
            });
    }
}
