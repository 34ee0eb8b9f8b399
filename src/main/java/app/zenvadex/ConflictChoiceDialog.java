/*
 * Lets the user choose between two conflicting snapshots and reports the choice through a
 * TaskCompletionSource that onSnapshotOpened waits on. Choosing one first hands the other to
 * AutosaveManager.backupSnapshot, and the chosen snapshot is set as the result in a lambda chained
 * on that backup. Cancel completes the task with ConflictCancelledException and is offered only
 * from the fifth showing on. The G0 override fails the task unless a button has already resolved
 * it.
 */
package app.zenvadex;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.BaseFragment;

import board.GameState;

public class ConflictChoiceDialog extends BaseFragment implements View.OnClickListener {
    private final TaskCompletionSource<Snapshot> completer;
    private final Snapshot firstSnapshot;
    private final Snapshot secondSnapshot;

    /**
     * Static, so showings are counted across all instances.
     */
    private static int showCount = 0;
    /**
     * True only while onClick is starting a backup; resetShowCount leaves the counter alone during
     * that time.
     */
    private static boolean choosing = false;
    /**
     * Set by every button so that G0 does not fail a task that already has an outcome.
     */
    private boolean resolved = false;

    public static void resetShowCount() {
        if (!choosing) showCount = 0;
    }

    public ConflictChoiceDialog(TaskCompletionSource<Snapshot> completer, Snapshot firstSnapshot, Snapshot secondSnapshot) {
        this.firstSnapshot = firstSnapshot;
        this.secondSnapshot = secondSnapshot;
        this.completer = completer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conflict_current_dialog, container, false);

        TextView tv = view.findViewById(R.id.id_subtext);
        tv.setMovementMethod(new ScrollingMovementMethod());

        MainActivity ma = (MainActivity) v();
        tv.setText(R.string.conflict_main_text);
        if (ma != null) {
            int[] buttonIds = new int[]{R.id.id_btn_first, R.id.id_btn_second};
            final Snapshot[] snapshots = {firstSnapshot, secondSnapshot};
            for (int i = 0; i < buttonIds.length; i++) {
                Snapshot snapshot = snapshots[i];
                String text;
                // A missing snapshot shows "empty" for an empty game, or the loading text plus the
                // current game's description.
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
        view.findViewById(R.id.id_btn_cancel).setOnClickListener(this);

        // The cancel button is offered only after the dialog has been shown several times
        if (showCount < 4)
            view.findViewById(R.id.id_btn_cancel).setVisibility(View.GONE);
        // Counts 0 to 3 hide the cancel button, so it first appears on the fifth showing.
        showCount++;

        b2(false);
        return view;
    }

    @Override
    public void G0() {
        super.G0();
        // setException would throw if the task were already complete; resolved prevents that case.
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
                choosing = true;

                // The rejected second snapshot is handed to backupSnapshot before the first one
                // becomes the result.
                ma.autosave.backupSnapshot(secondSnapshot).c(task -> completer.setResult(firstSnapshot));

                choosing = false;
                g2();
                break;
            }
            case R.id.id_btn_second: {
                resolved = true;
                choosing = true;

                // Mirror of the first button: the first snapshot is handed to backupSnapshot and
                // the second becomes the result.
                ma.autosave.backupSnapshot(firstSnapshot).c(task -> completer.setResult(secondSnapshot));

                choosing = false;
                g2();
                break;
            }
            case R.id.id_btn_cancel: {
                resolved = true;
                // onSnapshotOpened answers this exception by retrying with create true, which
                // picks the newer snapshot without asking.
                completer.setException(new ConflictCancelledException());
                g2();
                break;
            }
        }
    }
}
