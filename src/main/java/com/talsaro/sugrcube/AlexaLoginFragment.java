/*
 * Shows a dialog that links a cube, identified by its serial, to an Alexa account through Login
 * with Amazon, or signs that cube out. A login tap runs startAuthorize, which makes a random code
 * verifier and its SHA-256 challenge. AuthListener then fetches the user profile, postForToken
 * trades the authorization code and verifier for tokens over HTTP, and sendToken passes the tokens
 * to CubesManager. SDK and OkHttp callbacks can arrive off the main thread, so progress dialogs,
 * toasts and dismissal all go through MyHandler, which drops messages once the fragment is gone.
 * The dialog listens on EventBus while its view exists and closes itself when a different cube is
 * selected.
 */
package com.talsaro.sugrcube;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.event.CubeInfoUpdatedEvent;
import com.talsaro.sugrcube.event.CubeSelectionEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

public class AlexaLoginFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = AlexaLoginFragment.class.getSimpleName();

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    public static final String EXTRA_LOGGED_IN = "EXTRA_LOGGED_IN";
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    /**
     * Scopes sent with every authorize call; the data for the alexa:all scope is supplied
     * separately through the SCOPE_DATA option in startAuthorize.
     */
    private static final String APP_SCOPES[] = {"profile", "alexa:all"};

    /**
     * Read only from the arguments in onCreate. It picks the flipper page shown in onCreateView
     * and decides whether the email argument is read at all.
     */
    private boolean isLoggedin = false;

    private ViewFlipper mViewFliper;
    private View mLoginBtn;
    private TextView mUserProfileTextView;
    private TextView mSignoutBtn;
    private TextView mUserHelpBtn;
    private TextView mAlexaDownloadBtn;
    private View mHolderView;

    private ProgressDialog mProgressDialog;

    /**
     * A null serial changes several paths: logout() does nothing, startAuthorize falls back to a
     * fixed default serial, and any CubeSelectionEvent closes the dialog.
     */
    private String mCubeSn;
    private String mEmail;

    /**
     * Amazon authorization manager for Login with Amazon
     */
    private AmazonAuthorizationManager mAuthManager;

    /**
     * Set by each startAuthorize call and read later by AuthListener when it posts for the token,
     * so it must outlive the whole authorize round trip. A second login tap before that point
     * replaces the verifier that gets sent.
     */
    private String codeVerifier;

    /**
     * Created in onCreateView and null before then, so each *ByHandler helper silently does
     * nothing until the view exists.
     */
    private MyHandler mHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //设置动画
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        return dialog;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the dialog; set any later, it
        // would not affect the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FunctionDialogFragment);

        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
            // getBoolean returns false when the key is missing, so a caller that leaves it out
            // gets the login page.
            isLoggedin = getArguments().getBoolean(EXTRA_LOGGED_IN);
            if (isLoggedin) {
                mEmail = getArguments().getString(EXTRA_EMAIL);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background means only the inflated layout's own background is
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        setCancelable(true);

        View rootView = inflater.inflate(R.layout.alexa_login_fragment, container, false);

        mViewFliper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);

        mLoginBtn = rootView.findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);

        mUserProfileTextView = (TextView) rootView.findViewById(R.id.user_profile_text_view);
        if (mEmail != null) {
            mUserProfileTextView.setText(mEmail);
        }

        mSignoutBtn = (TextView) rootView.findViewById(R.id.sign_out_btn);
        mSignoutBtn.setOnClickListener(this);

        mUserHelpBtn = (TextView) rootView.findViewById(R.id.user_help_btn);
        mUserHelpBtn.setOnClickListener(this);

        mAlexaDownloadBtn = (TextView) rootView.findViewById(R.id.alexa_download_btn);
        mAlexaDownloadBtn.setOnClickListener(this);

        mHolderView = rootView.findViewById(R.id.holder_view);
        mHolderView.setOnClickListener(this);

        // A ViewFlipper starts on its first child; showNext moves it to the second child, which is
        // used for the logged-in state.
        if (isLoggedin) {
            mViewFliper.showNext();
        }

        mHandler = new MyHandler(this);

        // The launch intent is null when this package is missing or has no launcher activity, and
        // the label is chosen from that. alexaDownloadBtnClick repeats the same check at tap time,
        // so the action follows the install state at that moment even if the label is stale.
        String packageName = "com.amazon.dee.app";
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            //本地有Alexa
            mAlexaDownloadBtn.setText(R.string.open);
        } else {
            mAlexaDownloadBtn.setText(R.string.download);
        }


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // registerSticky at once delivers the last sticky event of each subscribed type. A sticky
        // CubeSelectionEvent for another serial therefore closes the dialog right after it opens.
        // The matching unregister is in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().registerSticky(this);
    }

    public void onEventMainThread(CubeInfoUpdatedEvent event) {
        if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
            CubesManager.getInstance().getCubeBySn(mCubeSn);
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onEventMainThread(CubeSelectionEvent event) {
        // Equality on the serial keeps the dialog open only while its own cube stays selected;
        // with no serial, every selection event closes it.
        if (mCubeSn == null || !mCubeSn.equals(event.getSerialNum())) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mHolderView) {
            dismiss();
        } else if (v == mLoginBtn) {
            loginWithAmazon(mCubeSn);
        } else if (v == mSignoutBtn) {
            showSignoutDialog();
        } else if (v == mUserHelpBtn) {
            // The help and download actions each start another activity and then close this
            // dialog. Login and sign-out keep it open until their result comes back.
            goAlexaTutorialPage();
            dismiss();
        } else if (v == mAlexaDownloadBtn) {
            alexaDownloadBtnClick();
            dismiss();
        }
    }

    private void goAlexaTutorialPage() {
        // Picks a per-language tutorial page by inserting the language_fix_cap string resource
        // into the file name.
        String url = "http://www.vendor.example/wp-content/Alexa/alexa_tutorial_" + getString(R.string.language_fix_cap) + ".html";
        goSimpleWebViewPage(url, getString(R.string.alexa_tutorial_page_title));
    }

    private void alexaDownloadBtnClick() {
        String packageName = "com.amazon.dee.app";
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            //本地有Alexa
            startActivity(launchIntent);
        } else {
            // Without a launchable app, this opens the store listing for the same package through
            // ACTION_VIEW. startActivity throws ActivityNotFoundException if nothing on the device
            // can handle the intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }


    private void goSimpleWebViewPage(String url, String title) {
        // The URL and title travel to SimpleWebViewPage as string extras under these two keys.
        Intent i = new Intent(getActivity(), SimpleWebViewPage.class);
        i.putExtra("EXTRA_URL", url);
        i.putExtra("EXTRA_TITLE", title);
        startActivity(i);
    }

    private void initAmazonAuthorizationManager() {
        // The manager is created lazily and reused. If its constructor throws
        // IllegalArgumentException, the field stays null, startAuthorize skips authorize, and the
        // next login tap tries construction again.
        if (mAuthManager == null) {
            try {
                mAuthManager = new AmazonAuthorizationManager(getActivity(), Bundle.EMPTY);
            } catch (final IllegalArgumentException ile) {
            }
        }
    }

    private void loginWithAmazon(String sn) {
        initAmazonAuthorizationManager();
        startAuthorize(sn);
    }

    private void startAuthorize(String sn) {
        // Generate code_verifier
        codeVerifier = getRandomString(getRandomInt(43, 128));

        String productDsn = sn;
        // The default serial is used only inside the scope data. AuthListener still receives the
        // original sn, which may be null.
        if (productDsn == null)
            productDsn = "C00000000000";

        try {
            // Generate code_challenge
            String codeChallenge = SHA256(codeVerifier);

            Bundle options = new Bundle();
            // Scope data for alexa:all gives the product id and the device serial, built by string
            // concatenation into a JSON object.
            String scope_data =
                    "{\"alexa:all\":{\"productID\":\"Cube\", " +
                            "\"productInstanceAttributes\":{\"deviceSerialNumber\":\"" + productDsn + "\"}}}";
            options.putString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val, scope_data);

            // Set to "true" in order to return the authorizationcode from the authorize call
            // The authorizationCode, codeVerifier, and redirectURI will be used by the service to get the accessToken
            options.putBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, true);

            // The code challenge sent in the authorize call will allow the service to authenticate the source of the request for an accessToken
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val, codeChallenge);

            // The code challenge method must be included along with the code challenge
            options.putString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val, "S256");

            // A null manager means no authorize call and no visible feedback; the listener carries
            // the original serial.
            if (mAuthManager != null) {
                mAuthManager.authorize(APP_SCOPES, options, new AuthListener(sn));
            }
        } catch (NoSuchAlgorithmException nsae) {
        }
    }

    /**
     * Hashes the platform-default bytes of the text with SHA-256 and encodes the result as
     * URL-safe Base64 with no padding or line breaks. The 32-byte digest always encodes to 43
     * characters. Verifiers from getRandomString are plain ASCII, so the default charset does not
     * change their bytes.
     */
    public static String SHA256(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes());
        return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * nextInt(max) gives 0..max-1, the modulo folds that into 0..max-min, and adding min shifts it
     * to min..max. For min 43 and max 128: a draw of 100 gives 100 % 86 = 14, so the result is 57.
     * max must be positive, or nextInt throws.
     */
    public static int getRandomInt(int min, int max) {
        Random random = new Random();

        return random.nextInt(max) % (max - min + 1) + min;
    }

    /**
     * Draws each character with SecureRandom from a 66-character alphabet of letters, digits and
     * "-_.~". A length of zero or less gives an empty string.
     */
    public static String getRandomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            char charAt = str.charAt(number);
            sb.append(charAt);
        }
        return sb.toString();
    }

    private void postForToken(final String code, final String redirectUri, final String clientId, final String codeVerifier,
                              final String sn, final String name, final String email, final String userId) {
        // The spinner shown here is hidden in onResponse, and sendToken then shows a fresh one for
        // the second stage.
        showProgressDialogByHandler(true);

        String url = "https://api.amazon.com/auth/O2/token";

        OkHttpClient client = HttpManager.getOkHttpClient();

        // An authorization-code grant form. code_verifier is what lets the server match this
        // request to the challenge sent during authorize.
        RequestBody formBody = new FormEncodingBuilder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", redirectUri)
                .add("client_id", clientId)
                .add("code_verifier", codeVerifier)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // OkHttp runs these callbacks on a background thread, so they touch the UI only through
        // the handler helpers.
        com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                showToastByHandler("Login failed");
                showProgressDialogByHandler(false);

            }

            @Override
            public void onResponse(Response response) throws IOException {
                showProgressDialogByHandler(false);

                // isSuccessful covers any 2xx code, but tokens are parsed only for 200. Another
                // 2xx reads the body and goes no further.
                if (response.isSuccessful()) {
                    String s = response.body().string();

                    if (response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String accessToken = jsonObject.getString("access_token");
                            // All four fields must be present. A missing key makes getString or
                            // getInt throw JSONException before sendToken runs.
                            int expiresIn = jsonObject.getInt("expires_in");
                            String refreshToken = jsonObject.getString("refresh_token");
                            String tokenType = jsonObject.getString("token_type");

                            sendToken(sn, accessToken, expiresIn, refreshToken, tokenType, clientId, name, email, userId);
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // Closed unread; reported as a failed request is.
                    response.body().close();
                    // Reuses the failure path for a non-2xx reply. onFailure ignores its exception
                    // argument, so passing null is harmless.
                    onFailure(response.request(), null);
                }
            }
        };

        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    private void sendToken(final String sn, final String accessToken, final int expiresIn, final String refreshToken, final String tokenType,
                           final String clientId, final String name, final String email, final String userId) {
        // subscribeOn(mainThread) makes doOnSubscribe and the CubesManager call inside flatMap run
        // on the main thread. observeOn brings the final callbacks back there as well.
        Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showProgressDialogByHandler(true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(String s) {
                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                // Only successCallback emits anything. After a failureCallback the
                                // stream stays silent until the 5000 ms timeout fires, so the user
                                // sees "Login failed" about five seconds later.
                                CubesManager.getInstance().sAlexaToken(sn, accessToken, expiresIn, refreshToken, tokenType, clientId, name, email, userId, new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject cubeInfo) {
                                        subscriber.onNext(cubeInfo);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void failureCallback(int errCode) {

                                    }


                                });
                            }
                        });
                    }
                })
                .timeout(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        // Reached only after successCallback completes the inner observable. The
                        // toast, spinner removal and dismissal are queued in that order on the
                        // handler.
                        showToastByHandler("Login successful");
                        showProgressDialogByHandler(false);
                        dismissByHandler();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Timeouts and any other stream error end here. The dialog stays open so
                        // the user can try again.
                        showToastByHandler("Login failed");
                        showProgressDialogByHandler(false);
                    }

                    @Override
                    public void onNext(JSONObject response) {

                    }
                });
    }

    /**
     * Only the positive button calls logout. The negative button has a null listener, so it just
     * closes the confirmation.
     */
    private void showSignoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alexa");
        builder.setMessage("Sign out of Alexa");
        builder.setPositiveButton(R.string.dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
        builder.setNegativeButton(R.string.dialog_negtive_button, null);
        builder.show();
    }

    private void logout() {
        // Without a cube serial, confirming sign-out does nothing.
        if (mCubeSn != null) {
            logout(mCubeSn);
        }
    }

    private void logout(final String sn) {
        // Same pipeline shape as sendToken: the spinner and the CubesManager call run on the main
        // thread, with the same 5-second timeout.
        Observable.just(sn)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showProgressDialogByHandler(true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(String s) {
                        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                            @Override
                            public void call(final Subscriber<? super JSONObject> subscriber) {
                                // As with login, a failureCallback emits nothing, so the failure
                                // toast appears only when the timeout fires.
                                CubesManager.getInstance().sLogoutAlexa(sn, new ServiceConnection.CommandCallback() {
                                    @Override
                                    public void successCallback(JSONObject cubeInfo) {
                                        subscriber.onNext(cubeInfo);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void failureCallback(int errCode) {

                                    }


                                });
                            }
                        });
                    }
                })
                .timeout(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        showToastByHandler("Logout successful");
                        showProgressDialogByHandler(false);
                        dismissByHandler();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastByHandler("Logout failed");
                        showProgressDialogByHandler(false);
                    }

                    @Override
                    public void onNext(JSONObject response) {

                    }
                });
    }

    /**
     * Maps the boolean to one of two message codes, so any thread can ask for the spinner to be
     * shown or hidden.
     */
    private void showProgressDialogByHandler(boolean show){
        if (mHandler != null) {
            int what = show ? MyHandler.MSG_WHAT_SHOW_PROGRESS_DIALOG : MyHandler.MSG_WHAT_DISMISS_PROGRESS_DIALOG;
            mHandler.sendEmptyMessage(what);
        }
    }

    private void dismissByHandler(){
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_DISMISS);
        }
    }

    private void showToastByHandler(String content){
        if (mHandler != null) {
            // The toast text travels in the message Bundle under BUNDLE_TOAST_CONTENT, which
            // handleMessage reads back.
            Message msg = new Message();
            msg.what = MyHandler.MSG_WHAT_SHOW_TOAST;

            Bundle bundle = new Bundle();
            bundle.putString(MyHandler.BUNDLE_TOAST_CONTENT, content);
            msg.setData(bundle);

            mHandler.sendMessage(msg);
        }
    }

    private void showToast(String content) {
        // Called only from handleMessage after its isAdded check, so getActivity is non-null here.
        Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps at most one spinner. A show request while one exists is ignored, and hiding clears the
     * reference so the next show builds a new dialog. setCancelable(false) stops the user from
     * dismissing it while a request is running.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Created without an explicit Looper in onCreateView, which runs on the main thread.
     * handleMessage therefore always runs there, whichever thread sent the message.
     */
    private static class MyHandler extends Handler {
        public static final int MSG_WHAT_SHOW_PROGRESS_DIALOG = 0;
        public static final int MSG_WHAT_DISMISS_PROGRESS_DIALOG = 1;
        public static final int MSG_WHAT_DISMISS = 2;
        public static final int MSG_WHAT_SHOW_TOAST = 3;

        public static final String BUNDLE_TOAST_CONTENT = "BUNDLE_TOAST_CONTENT";

        /**
         * A weak reference means queued messages do not keep a closed fragment in memory.
         */
        private WeakReference<AlexaLoginFragment> mFragment;


        MyHandler(AlexaLoginFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AlexaLoginFragment f = mFragment.get();
            // Messages are dropped once the fragment has been collected or removed, since
            // getActivity and dismiss need an attached fragment.
            if (f != null && f.isAdded()) {
                switch (msg.what) {
                    case MSG_WHAT_SHOW_PROGRESS_DIALOG:
                        mFragment.get().showProgressDialog(true);
                        break;
                    case MSG_WHAT_DISMISS_PROGRESS_DIALOG:
                        mFragment.get().showProgressDialog(false);
                        break;
                    case MSG_WHAT_DISMISS:
                        mFragment.get().dismiss();
                        break;
                    case MSG_WHAT_SHOW_TOAST:
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String content = bundle.getString(BUNDLE_TOAST_CONTENT);
                            if (content != null) {
                                mFragment.get().showToast(content);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Holds the serial across the asynchronous authorize, profile and token steps so sendToken can
     * target the right cube.
     */
    private class AuthListener implements AuthorizationListener {
        private String sn;

        public AuthListener(String sn) {
            this.sn = sn;
        }

        @Override
        public void onSuccess(Bundle response) {
            // The authorization code is present because startAuthorize set GET_AUTH_CODE to true.
            final String authorizationCode = response.getString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val);
            if (mAuthManager != null) {
                showProgressDialogByHandler(true);
                // The profile supplies the name, email and user id that are sent along with the
                // tokens.
                mAuthManager.getProfile(new APIListener() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        showProgressDialogByHandler(false);

                        // All three stay null if the profile bundle is missing, and are forwarded
                        // as null.
                        String name=null, email=null, userId = null;
                        Bundle profile = bundle.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
                        if (profile != null) {
                            name = profile.getString(AuthzConstants.PROFILE_KEY.NAME.val);
                            email = profile.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);
                            userId = profile.getString(AuthzConstants.PROFILE_KEY.USER_ID.val);
                        }

                        try {
                            // Either getter may throw AuthError. In that case only a toast is
                            // shown and no token request is made.
                            String redirectUri = mAuthManager.getRedirectUri();
                            String clientId = mAuthManager.getClientId();

                            // Reads the codeVerifier field at this moment, not the value it had
                            // when authorize started.
                            postForToken(authorizationCode, redirectUri, clientId, codeVerifier, sn, name, email, userId);

                        } catch (AuthError e){
                            showToastByHandler("Error during authorization.  Please try again.");
                        }
                    }

                    @Override
                    public void onError(AuthError authError) {
                        showProgressDialogByHandler(false);
                        showToastByHandler("Error during authorization.  Please try again.");
                    }
                });
            }
        }

        @Override
        public void onError(AuthError ae) {
            // No spinner is showing at this stage, so only the error toast is needed.
            showToastByHandler("Error during authorization.  Please try again.");
        }

        @Override
        public void onCancel(Bundle cause) {
        }
    }

}
