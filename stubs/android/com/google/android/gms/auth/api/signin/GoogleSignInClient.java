// Stand-in for Google Play services (play-services-auth). Sign-in here is Android's own account
// chooser for Google accounts (AccountManager), which answers with the chosen account's name, the
// e-mail address.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }
}
