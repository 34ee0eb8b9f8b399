// Stand-in for Google Play services' GoogleSignIn: clients and the app's last signed-in account (kept in SharedPreferences).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.Scope;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only accounts saved through b_2.storeSignedIn are seen here; an account signed in through Play
 * services itself never shows up.
 */
public final class a_2 {
    static final String PREFS = "signin_standin";

    private a_2() {
    }

    public static b_2 a(Activity activity, GoogleSignInOptions options) {
        return new b_2(activity, options);
    }

    public static GoogleSignInAccount c(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString("account", null);
        if (name == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : prefs.getString("scopes", "").split(" ")) {
            if (!uri.isEmpty()) {
                scopes.add(new Scope(uri));
            }
        }
        return new GoogleSignInAccount(name, scopes);
    }

    public static boolean d(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }
}
