// Stand-in for Google Play services' GoogleSignInClient: sign-in intent, sign-out and silent sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import com.google.android.gms.tasks.Tasks;

public class b_2 {
    private static Context app;

    private final Activity activity;
    private final GoogleSignInOptions options;

    b_2(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Saves a signed-in account for the app that last asked for a sign-in intent (as the sign-in screen does). */
    public static void storeSignedIn(GoogleSignInAccount account) {
        Context context;
        synchronized (b_2.class) {
            context = app;
        }
        // With no sign-in intent built earlier in this process, the account is dropped without any
        // error.
        if (context == null) {
            return;
        }
        List<String> uris = new ArrayList<>();
        for (Scope s : account.getGrantedScopes()) {
            uris.add(s.a());
        }
        context.getSharedPreferences(a_2.PREFS, Context.MODE_PRIVATE).edit()
                .putString("account", account.getDisplayName())
                .putString("scopes", String.join(" ", uris))
                .commit();
    }

    public Intent B() {
        synchronized (b_2.class) {
            app = activity.getApplicationContext();
        }
        List<String> uris = new ArrayList<>();
        for (Scope s : options.L0()) {
            uris.add(s.a());
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("scopes", uris.toArray(new String[0]));
    }

    public Task<Void> D() {
        activity.getSharedPreferences(a_2.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        return Tasks.forResult(null);
    }

    public Task<GoogleSignInAccount> E() {
        GoogleSignInAccount account = a_2.c(activity);
        // Only the account saved in preferences is checked, and no sign-in is attempted, so any
        // missing scope fails at once.
        if (a_2.d(account, options.K0())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new B2.b_2(4));
    }
}
