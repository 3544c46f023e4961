// Google Sign-In stand-in (no Play services here): a sign-in is answered by
// googlestandin.SignInActivity with an account from the stand-in's settings, which this class
// then reports as the signed-in account. Only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import googlestandin.LocalDrive;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account of the last successful sign-in, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String account = LocalDrive.settings(context).getString(LocalDrive.KEY_SIGNED_IN, "");
        return account.isEmpty() ? null : new GoogleSignInAccount(account);
    }
}
