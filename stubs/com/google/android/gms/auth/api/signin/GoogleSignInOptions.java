// Stand-in for Google Sign-In (sign-in service): the scopes a sign-in asks for, and the web client id
// whose server auth code it asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
        new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<>();
        private String serverClientId;

        /**
         * Private here, so options start only from DEFAULT_GAMES_SIGN_IN or a copy, unlike the
         * real public no-argument Builder.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestServerAuthCode(String webClientId) {
            serverClientId = webClientId;
            return this;
        }

        public Builder requestProfile() {
            scopes.add("profile");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope other : more) scopes.add(other.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes), serverClientId);
        }
    }
}
