// Stand-in for a Google sign-in account (the sign-in service is not rebuilt): its id token, when
// one is requested, names the client id it is issued for and the account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idTokenClientId) {
        this.email = email;
        this.idToken = idTokenClientId == null ? null : idTokenClientId + ":" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
