/*
 * Asks which of a local and a remote snapshot to load and reports the outcome through a
 * TaskCompletionSource of SnapshotMetadata that loadSnapshot returns. In loadSnapshot it is shown
 * with only localSnapshot set, so the first button loads that snapshot and the second, finding
 * remoteSnapshot null, runs resolveAndLoad on it, which backs it up and prepares it without
 * loading. With saveFirst set, the current game is first saved to a rotating slot. handleResult
 * passes the outcome of each chosen chain to the completer.
 */
package app.zenvadex;

import app.ui.UiAction;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.BaseFragment;

import board.GameState;

public class ConflictResolveDialog extends BaseFragment implements View.OnClickListener {
    private final TaskCompletionSource<SnapshotMetadata> completer;
    private final Snapshot localSnapshot, remoteSnapshot;
    /**
     * Set when the snapshot came from a different session, so the current game is kept in a
     * rotating slot before being replaced.
     */
    boolean saveFirst;

    /**
     * Set by both buttons so that G0 does not fail a task that already has an outcome.
     */
    private boolean resolved = false;

    public ConflictResolveDialog(TaskCompletionSource<SnapshotMetadata> completer, boolean saveFirst, Snapshot localSnapshot, Snapshot remoteSnapshot) {
        this.completer = completer;
        this.localSnapshot = localSnapshot;
        this.remoteSnapshot = remoteSnapshot;
        this.saveFirst = saveFirst;
    }

    private void handleResult(Task<SnapshotMetadata> task) {
        // Chains a lambda that passes n() to setResult when q() holds, and otherwise a non-null
        // m() to trySetException, which leaves an already-completed source unchanged.
        task.c(task1 -> {
            if (task1.q())
                completer.setResult(task1.n());
            else if (task1.m() != null)
                completer.trySetException(task1.m());
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conflict_current_dialog, container, false);

        TextView tv = view.findViewById(R.id.id_subtext);
        tv.setMovementMethod(new ScrollingMovementMethod());

        MainActivity ma = (MainActivity) v();
        if (ma != null) {
            int[] buttonIds = new int[]{R.id.id_btn_first, R.id.id_btn_second};
            final Snapshot[] snapshots = {localSnapshot, remoteSnapshot};
            for (int i = 0; i < buttonIds.length; i++) {
                Snapshot snapshot = snapshots[i];
                String text;
                if (snapshot != null) {
                    SnapshotMetadata metadata = snapshot.getMetadata();
                    text = metadata.getDescription();
                } else if (GameState.isEmpty(ma))
                    text = d0(R.string.empty);
                else
                    text = d0(R.string.loading) + "\n" + GameState.getDescription(ma);

                Button button = view.findViewById(buttonIds[i]);
                button.setText(text);
            }
        }

        view.findViewById(R.id.id_btn_first).setOnClickListener(this);
        view.findViewById(R.id.id_btn_second).setOnClickListener(this);
        // No cancel here: the user must pick one side or close the dialog.
        view.findViewById(R.id.id_btn_cancel).setVisibility(View.GONE);

        b2(false);
        return view;
    }

    @Override
    public void G0() {
        super.G0();
        // Closing without a choice makes the task loadSnapshot returned fail.
        if (!resolved)
            completer.setException(new Exception("Resolve conflict dialog was closed"));
    }

    @Override
    public void onClick(View v) {
        MainActivity ma = (MainActivity) v();
        if (ma == null)
            return;
        ma.sounds.play(R.raw.sound_click);

        int id = v.getId();
        switch (id) {
            case R.id.id_btn_first: {
                resolved = true;
                g2();
                // A null local side means keeping the other snapshot as it is: it is backed up and
                // prepared, not restored.
                if (localSnapshot == null) {
                    ma.gameView.refresh();

                    handleResult(ma.autosave.resolveAndLoad(remoteSnapshot));
                } else {
                    // saveFirst: the current game is saved to a rotating slot before the
                    // snapshot replaces it. CONNECTING is shown for that whole chain.
                    if (saveFirst) {
                        ma.messenger.send(UiAction.CONNECTING);
                        handleResult(ma.autosave.saveState(false).k(task -> ma.autosave.onSnapshotLoaded(localSnapshot)).c(t -> ma.messenger.send(UiAction.REMOVE_CONNECTING)));
                    } else {
                        handleResult(ma.autosave.onSnapshotLoaded(localSnapshot));
                    }
                }
                break;
            }
            case R.id.id_btn_second: {
                resolved = true;
                g2();
                // With remoteSnapshot null, as loadSnapshot shows it, this keeps the current game
                // and only backs up and prepares the local snapshot.
                if (remoteSnapshot == null) {
                    ma.gameView.refresh();

                    handleResult(ma.autosave.resolveAndLoad(localSnapshot));
                } else {
                    if (saveFirst) {
                        // Same saveFirst chain as the first button, loading the remote snapshot
                        // instead.
                        ma.messenger.send(UiAction.CONNECTING);
                        handleResult(ma.autosave.saveState(false).k(task -> ma.autosave.onSnapshotLoaded(remoteSnapshot)).c(t -> ma.messenger.send(UiAction.REMOVE_CONNECTING)));
                    } else {
                        handleResult(ma.autosave.onSnapshotLoaded(remoteSnapshot));
                    }
                }
                break;
            }
        }
    }
}
