/*
 * Chains four asynchronous steps: loginWithAmazon asks the authorization manager for a code,
 * AuthListener fetches the profile, postForToken trades the code at the token endpoint, and
 * sendToken hands the tokens to the cube. The PKCE verifier is created per call and carried by
 * each AuthListener, so a later call overwriting codeVerifier does not change what an earlier
 * listener sends. mAuthManager is created once, on first use, and reused by later sign-ins and by
 * the listeners for getProfile, getRedirectUri and getClientId.
 */
package com.talsaro.sugrcube.tools;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.AlexaLoginFragment;
import com.talsaro.sugrcube.CubesManager;
import com.talsaro.sugrcube.HttpManager;
import com.talsaro.sugrcube.JsonManager;
import com.talsaro.sugrcube.ServiceConnection;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Signs a cube in to Alexa: Login with Amazon authorize with a PKCE code challenge, the profile,
 * the code exchanged for tokens at the token endpoint, then alexa.token to the cube. The same
 * flow as AlexaLoginFragment's login, reporting through the callback, which may be called on any
 * thread. Every started sign-in ends in exactly one of loginSuccess, loginFail or loginError,
 * except a cancel by the user, which reports nothing.
 */
public class AlexaXJLoginManager {

    /**
     * profile lets getProfile succeed after authorization; alexa:all is the scope that the scope
     * data below configures.
     */
    private static final String APP_SCOPES[] = {"profile", "alexa:all"};

    private static final String TOKEN_URL = "https://api.amazon.com/auth/O2/token";

    /**
     * loginLoading fires once the authorization code arrives, before the profile and token steps;
     * the other three end the flow.
     */
    public interface AlexaXJLoginManagerCallBack {
        void loginSuccess();

        void loginFail();

        void loginError();

        void loginLoading();
    }

    private RequestContext mRequestContext;
    private String mCubeSn;
    private AlexaXJLoginManagerCallBack mCallBack;

    private AmazonAuthorizationManager mAuthManager;
    private String codeVerifier;

    public AlexaXJLoginManager(RequestContext requestContext, String cubeSn, AlexaXJLoginManagerCallBack callBack) {
        mRequestContext = requestContext;
        mCubeSn = cubeSn;
        mCallBack = callBack;
    }

    public void loginWithAmazon() {
        // If construction throws, the manager stays null, so the next call tries again.
        if (mAuthManager == null) {
            try {
                mAuthManager = new AmazonAuthorizationManager(mRequestContext.getContext(), Bundle.EMPTY);
            } catch (IllegalArgumentException e) {
                mCallBack.loginError();
                return;
            }
        }

        // The verifier is a random string whose length comes from getRandomInt(43, 128); its
        // SHA256 goes out now as the challenge, and the verifier itself goes out only with the
        // token request.
        codeVerifier = AlexaLoginFragment.getRandomString(AlexaLoginFragment.getRandomInt(43, 128));

        // The placeholder serial only fills the scope data; the tokens still go to mCubeSn.
        String productDsn = mCubeSn != null ? mCubeSn : "C00000000000";

        try {
            Bundle options = new Bundle();
            options.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val,
                    "{\"alexa:all\":{\"productID\":\"Cube\", " +
                            "\"productInstanceAttributes\":{\"deviceSerialNumber\":\"" + productDsn + "\"}}}");
            // GET_AUTH_CODE asks for an authorization code rather than a token, and S256 tells the
            // server the challenge is a SHA-256 hash it will check the verifier against.
            options.putBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, true);
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val, AlexaLoginFragment.SHA256(codeVerifier));
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val, "S256");

            mAuthManager.authorize(APP_SCOPES, options, new AuthListener(codeVerifier));
        } catch (NoSuchAlgorithmException e) {
            mCallBack.loginError();
        }
    }

    private class AuthListener implements AuthorizationListener {
        private final String verifier;

        AuthListener(String verifier) {
            this.verifier = verifier;
        }

        @Override
        public void onSuccess(Bundle response) {
            // The code is taken now and kept for the token request, which waits until the profile
            // has been fetched.
            final String authorizationCode = response.getString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val);
            mCallBack.loginLoading();
            mAuthManager.getProfile(new APIListener() {
                @Override
                public void onSuccess(Bundle bundle) {
                    // A missing profile bundle leaves name, email and user id null; the flow still
                    // continues and passes them on as null.
                    String name = null, email = null, userId = null;
                    Bundle profile = bundle.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
                    if (profile != null) {
                        name = profile.getString(AuthzConstants.PROFILE_KEY.NAME.val);
                        email = profile.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);
                        userId = profile.getString(AuthzConstants.PROFILE_KEY.USER_ID.val);
                    }

                    try {
                        // Redirect URI and client id come from the same manager that ran
                        // authorize, so the token request matches it; if either throws AuthError,
                        // loginError is reported.
                        String redirectUri = mAuthManager.getRedirectUri();
                        String clientId = mAuthManager.getClientId();

                        postForToken(authorizationCode, redirectUri, clientId, verifier, name, email, userId);
                    } catch (AuthError e) {
                        mCallBack.loginError();
                    }
                }

                @Override
                public void onError(AuthError authError) {
                    mCallBack.loginError();
                }
            });
        }

        @Override
        public void onError(AuthError ae) {
            mCallBack.loginError();
        }

        @Override
        public void onCancel(Bundle cause) {
        }
    }

    private void postForToken(String code, String redirectUri, final String clientId, String verifier,
                              final String name, final String email, final String userId) {
        // An OAuth authorization-code grant with PKCE: the server accepts the code only if
        // code_verifier hashes to the challenge sent earlier.
        RequestBody formBody = new FormEncodingBuilder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", redirectUri)
                .add("client_id", clientId)
                .add("code_verifier", verifier)
                .build();

        Request request = new Request.Builder()
                .url(TOKEN_URL)
                .post(formBody)
                .build();

        // enqueue runs the call asynchronously and calls back on an OkHttp worker thread, not the
        // main thread.
        HttpManager.getOkHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures count as loginFail, not loginError.
                mCallBack.loginFail();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read in full first, since it can be read only once.
                String s = response.body().string();
                // Only a 200 whose JSON has all four token fields reaches sendToken; any other
                // status or a missing field falls through to loginFail.
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        sendToken(jsonObject.getString("access_token"), jsonObject.getInt("expires_in"),
                                jsonObject.getString("refresh_token"), jsonObject.getString("token_type"),
                                clientId, name, email, userId);
                        // Returning here keeps the flow from also reporting loginFail below.
                        return;
                    } catch (JSONException e) {
                    }
                }
                mCallBack.loginFail();
            }
        });
    }

    private void sendToken(final String accessToken, final int expiresIn, final String refreshToken, final String tokenType,
                           final String clientId, final String name, final String email, final String userId) {
        // As in AlexaLoginFragment: the command goes out on the main thread and the cube must
        // answer within 5000 ms.
        Observable.just(mCubeSn)
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(final String sn) {
                        // Wraps the cube command's callback in an Observable, turning a success
                        // into one value plus completion and a failure code into an error.
                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                CubesManager.getInstance().sAlexaToken(sn, accessToken, expiresIn, refreshToken, tokenType, clientId, name, email, userId, new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject response) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void failureCallback(int errorCode) {
                                        // Cube errors, like the 5000 ms timeout, end in onError
                                        // and so in loginFail.
                                        subscriber.onError(new IOException("cube error " + errorCode));
                                    }
                                });
                            }
                        });
                    }
                })
                .timeout(5000, TimeUnit.MILLISECONDS)
                .subscribe(new Subscriber<JSONObject>() {
                    // Nothing to do on completion; the result was already reported in onNext.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mCallBack.loginFail();
                    }

                    @Override
                    public void onNext(JSONObject response) {
                        // A cube reply counts as success only when parseUniversalResult reads
                        // RESULT_OK; any other result is loginFail.
                        if (JsonManager.parseUniversalResult(response).result == JsonManager.JsonResult.RESULT_OK) {
                            mCallBack.loginSuccess();
                        } else {
                            mCallBack.loginFail();
                        }
                    }
                });
    }
}
