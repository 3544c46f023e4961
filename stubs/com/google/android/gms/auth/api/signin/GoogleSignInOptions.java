// Google Sign-In stand-in: see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    /**
     * The only option this stub keeps; real options also carry the requested scopes.
     */
    final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    public static final class Builder {
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            accountName = options.accountName;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
