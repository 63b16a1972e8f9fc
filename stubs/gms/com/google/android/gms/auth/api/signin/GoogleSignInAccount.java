// Stand-in for Google Play services sign-in, written for this build: these machines lack Play services.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * The signed-in Google account, as read by Auth.GoogleSignInApi from the result intent.
 */
public final class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
