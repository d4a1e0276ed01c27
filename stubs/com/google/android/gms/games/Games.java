// Stand-in for Play Games (the sign-in service is not rebuilt): see GamesClient.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {
    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(account);
    }
}
