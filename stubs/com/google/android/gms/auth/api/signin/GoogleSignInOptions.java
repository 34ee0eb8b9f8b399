// Stand-in for Google Play services' GoogleSignInOptions: the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only the requested scopes, in insertion order; the real options also carry account and
 * server-auth settings.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions n =
            new GoogleSignInOptions(Collections.singleton(new Scope("games_lite")));

    private final Set<Scope> scopes;

    private GoogleSignInOptions(Collection<Scope> scopes) {
        this.scopes = new LinkedHashSet<>(scopes);
    }

    public Scope[] K0() {
        return scopes.toArray(new Scope[0]);
    }

    public ArrayList<Scope> L0() {
        return new ArrayList<>(scopes);
    }

    public static class a_2 {
        private final Set<Scope> scopes;

        public a_2(GoogleSignInOptions base) {
            scopes = new LinkedHashSet<>(base.scopes);
        }

        public a_2 d(Scope scope, Scope... more) {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
