// Stand-in for Play Games' Games.getSnapshotsClient: the snapshots client of an account.
package games;

import android.app.Activity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SnapshotClients {
    private SnapshotClients() {
    }

    public static SnapshotStore get(Activity activity, GoogleSignInAccount account) {
        return new SnapshotStore(activity, account == null ? null : account.getDisplayName());
    }
}
