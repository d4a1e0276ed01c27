// Stand-in for Google sign-in's client (the sign-in service is not rebuilt). It keeps the account
// signed in on the device; Play services' own sign-in screen, which getSignInIntent names, is not
// rebuilt either (see GoogleSignInApi for what it sends back).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";
    /** The name of the account signed in on the device, null when nobody is. */
    static String signedInAccountName;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (signedInAccountName == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "nobody is signed in")));
        }
        return Tasks.forResult(new GoogleSignInAccount(signedInAccountName, options.idTokenClientId));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms")
                .putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId);
    }

    public Task<Void> signOut() {
        signedInAccountName = null;
        return Tasks.forResult(null);
    }
}
