// Stand-in for Google Play services' GoogleSignInApi: reads the answer to a sign-in intent.
package v2;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the sign-in result from the intent's plain "account" and "scopes" string extras and
 * records that account as signed in.
 */
public class c_2 {
    c_2() {
    }

    public x2.b_2 a(Intent data) {
        String name = data == null ? null : data.getStringExtra("account");
        if (name == null || name.isEmpty()) {
            return new x2.b_2(null);
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = data.getStringArrayExtra("scopes");
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name, scopes);
        com.google.android.gms.auth.api.signin.b_2.storeSignedIn(account);
        return new x2.b_2(account);
    }
}
