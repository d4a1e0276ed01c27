// Stand-in for the Play Games client (the sign-in service is not rebuilt): it knows the account it
// was made for.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private final GoogleSignInAccount account;

    GamesClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentAccountName() {
        return Tasks.forResult(account.getEmail());
    }
}
