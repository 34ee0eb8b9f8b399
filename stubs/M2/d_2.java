// Stand-in for Play Games' Games entry point: the games scopes and the popups client.
package M2;

import android.app.Activity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class d_2 {
    public static final Scope b = new Scope("games_lite");
    public static final Scope c = new Scope("drive_appfolder");

    private d_2() {
    }

    public static e_2 a(Activity activity, GoogleSignInAccount account) {
        return new e_2();
    }
}
