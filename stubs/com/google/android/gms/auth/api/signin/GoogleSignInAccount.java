// Stand-in for Google Play services' GoogleSignInAccount: a signed-in account name and its granted scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String name;
    private final Set<Scope> granted;

    public GoogleSignInAccount(String name, Set<Scope> granted) {
        this.name = name;
        this.granted = Collections.unmodifiableSet(new LinkedHashSet<>(granted));
    }

    public String getDisplayName() {
        return name;
    }

    public Set<Scope> getGrantedScopes() {
        return granted;
    }
}
