// Stand-in for Google's OAuth token service (the sign-in service is not rebuilt): the token is
// made from the account and the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.UUID;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, Account account, String scope) throws UserRecoverableAuthException {
        return UUID.nameUUIDFromBytes((account.name + " " + scope).getBytes()).toString();
    }
}
