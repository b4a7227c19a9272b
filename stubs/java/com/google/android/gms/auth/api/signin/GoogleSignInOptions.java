package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's options (see GoogleSignIn). */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        /**
         * Ignores the options passed in; the library's builder copies them.
         */
        public Builder(GoogleSignInOptions options) {}

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
