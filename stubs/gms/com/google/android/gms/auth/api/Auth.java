// Stand-in for Google Play services sign-in, written for this build: these machines lack Play services.
// The sign-in result intent carries the account as String extras "email", "displayName", "id", "photoUrl".
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        /**
         * Reads the account from the extras; a null intent or one without "email" is a failed
         * result. "displayName", "id" and "photoUrl" may be missing (null).
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("email") == null) {
                return new GoogleSignInResult(null);
            }
            String photoUrl = data.getStringExtra("photoUrl");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("displayName"), data.getStringExtra("email"),
                    photoUrl == null ? null : Uri.parse(photoUrl)));
        }
    }
}
