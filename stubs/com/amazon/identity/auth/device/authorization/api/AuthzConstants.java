// Stand-in for the Login with Amazon SDK (not served on Maven Central): the keys of the bundles
// that authorize and getProfile take and give.
package com.amazon.identity.auth.device.authorization.api;

public final class AuthzConstants {

    public enum BUNDLE_KEY {
        SCOPE_DATA("com.amazon.identity.auth.device.authorization.scope.data"),
        GET_AUTH_CODE("com.amazon.identity.auth.device.authorization.return_code"),
        CODE_CHALLENGE("com.amazon.identity.auth.device.authorization.codeChallenge"),
        CODE_CHALLENGE_METHOD("com.amazon.identity.auth.device.authorization.codeChallengeMethod"),
        AUTHORIZATION_CODE("com.amazon.identity.auth.device.authorization.authorizationCode"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile");

        public final String val;

        BUNDLE_KEY(String val) {
            this.val = val;
        }
    }

    public enum PROFILE_KEY {
        NAME("name"),
        EMAIL("email"),
        USER_ID("user_id");

        public final String val;

        PROFILE_KEY(String val) {
            this.val = val;
        }
    }

    private AuthzConstants() {
    }
}
