// Stand-in for Google Play services (play-services-auth): sign-in through Android's account
// chooser (see GoogleSignInClient). Only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Reads the account the chooser returned; a cancelled or empty result is a failed task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return new Task<>(null, new IllegalStateException("Sign-in cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(name), null);
    }
}
