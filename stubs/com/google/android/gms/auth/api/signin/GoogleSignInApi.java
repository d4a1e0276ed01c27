// Stand-in for Google sign-in's result reader (the sign-in service is not rebuilt). The data that
// Play services' sign-in screen sends back holds the extras of the intent it was started with and,
// when the user chose one, the account name (AccountManager.KEY_ACCOUNT_NAME); that account is then
// signed in on the device.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "sign-in cancelled: no account chosen"));
        }
        GoogleSignInClient.signedInAccountName = accountName;
        String clientId = data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID);
        return new GoogleSignInResult(new GoogleSignInAccount(accountName, clientId), Status.RESULT_SUCCESS);
    }
}
