// Stand-in for the Login with Amazon SDK (not served on Maven Central). There is no Amazon
// account page here: authorize signs in the stand-in account at once and answers with a fresh
// authorization code, which the token endpoint (also a stand-in) exchanges for tokens. As with
// the SDK, listeners are called on a worker thread.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.security.SecureRandom;

public class AmazonAuthorizationManager {

    // The stand-in account that authorize signs in.
    private static final String ACCOUNT_NAME = "Cube Owner";
    private static final String ACCOUNT_EMAIL = "owner@example.com";
    private static final String ACCOUNT_USER_ID = "amzn1.account.STANDIN0001";

    private final Context mContext;
    private volatile boolean mAuthorized;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Scopes are not read here and onCancel is never called, though in the SDK a user can cancel
     * sign-in; the only error is an auth code requested without a code challenge.
     */
    public void authorize(final String[] scopes, final Bundle options, final AuthorizationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAuthorized = true;
                Bundle response = new Bundle();
                if (options != null && options.getBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val)) {
                    if (options.getString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val) == null) {
                        listener.onError(new AuthError("code challenge missing"));
                        return;
                    }
                    response.putString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val, newCode());
                }
                listener.onSuccess(response);
            }
        }).start();
    }

    public void getProfile(final APIListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mAuthorized) {
                    listener.onError(new AuthError("not signed in"));
                    return;
                }
                Bundle profile = new Bundle();
                profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, ACCOUNT_NAME);
                profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, ACCOUNT_EMAIL);
                profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, ACCOUNT_USER_ID);
                Bundle response = new Bundle();
                response.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
                listener.onSuccess(response);
            }
        }).start();
    }

    public String getRedirectUri() throws AuthError {
        return "amzn://" + mContext.getPackageName();
    }

    public String getClientId() throws AuthError {
        // Built from the package name and never throws, unlike the SDK, which takes the client id
        // from the app's registered API key.
        return "amzn1.application-oa2-client." + mContext.getPackageName();
    }

    private static String newCode() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
