// Stand-in for Google Play services sign-in, written for this build: these machines lack Play services.
package com.google.android.gms.auth.api.signin;

/**
 * A sign-in result: successful exactly when it holds an account.
 */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
