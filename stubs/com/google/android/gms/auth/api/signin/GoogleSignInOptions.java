// Stand-in for Google sign-in's options (the sign-in service is not rebuilt): of what is requested
// it keeps the client id that id tokens are issued for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String idTokenClientId;

    private GoogleSignInOptions(String idTokenClientId) {
        this.idTokenClientId = idTokenClientId;
    }

    public static class Builder {
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId);
        }
    }
}
