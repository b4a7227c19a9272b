package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in: no Google account service is on this machine. The sign-in intent
 * goes out for a result; a result is read as signed in only when it carries the extra "idToken",
 * which only a test's own call puts there. Otherwise it answers "not signed in".
 */
public final class GoogleSignIn {
    private GoogleSignIn() {}

    /**
     * Both arguments are ignored here.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("idToken") == null) {
            // Fails with a plain Exception, where the library uses ApiException.
            return Tasks.forException(new Exception("not signed in"));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("idToken")));
    }
}
