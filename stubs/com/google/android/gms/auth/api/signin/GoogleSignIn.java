// Stand-in for Google sign-in (the sign-in service is not rebuilt): see GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
