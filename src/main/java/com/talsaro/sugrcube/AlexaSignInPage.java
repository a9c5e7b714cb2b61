/*
 * Signs the user in to Amazon for Alexa on behalf of one cube, whose serial number arrives as an
 * intent extra. onCreate sets up the toolbar and fixed text, builds a RequestContext, and passes
 * it with the serial number to AlexaXJLoginManager. The sign-in button starts loginWithAmazon. The
 * manager reports back through four callbacks that toggle a shared progress dialog and show
 * toasts. On success this page closes and opens AlexaSignInSuccessPage. onResume forwards to the
 * RequestContext so a pending login can complete.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.talsaro.sugrcube.tools.AlexaXJLoginManager;

public class AlexaSignInPage extends AppCompatActivity {

    /**
     * Holds the same string as BasePage.EXTRA_CUBE_SN, so an intent built with either constant is
     * read here.
     */
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    private Button mSignInButton;
    private TextView mTitleTextView;
    private TextView mfunctionTextView;
    /**
     * Created lazily by showProgressDialog and reset to null on dismiss; it is only touched inside
     * runOnUiThread.
     */
    private ProgressDialog mProgressDialog;

    private RequestContext mRequestContext;
    private AlexaXJLoginManager mManager;

    private String mCubeSn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_signin_page);

        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
        }});
        getSupportActionBar().setTitle(R.string.alexa_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSignInButton = (Button)findViewById(R.id.alexa_signin_button);
        mTitleTextView = (TextView)findViewById(R.id.alexa_signin_title_text_view);
        mfunctionTextView = (TextView)findViewById(R.id.alexa_signin_function_text);

        mTitleTextView.setText("Your device includes access to Alexa. Connect your Amazon account to access personalized features.");

        mfunctionTextView.setText("Alexa is Amazon’s cloud-based voice service. Amazon Alexa is built in the cloud, so it is always getting smarter. Ask Alexa to play music, hear the news, check weather, control your smart home, and more.");

        if (getIntent() != null) {
            // Stays null when the extra is missing, and that null is passed to the manager
            // unchanged.
            mCubeSn = getIntent().getStringExtra(EXTRA_CUBE_SN);
        }

        // Tied to this activity; the login flow returns its result only if this context also
        // receives onResume below.
        mRequestContext = RequestContext.create(this);

        // The callbacks may arrive off the UI thread, which is why every UI change they make goes
        // through runOnUiThread.
        mManager = new AlexaXJLoginManager(mRequestContext, mCubeSn, new AlexaXJLoginManager.AlexaXJLoginManagerCallBack() {
            @Override
            public void loginSuccess() {
                // finish only marks the activity to close, so the toast, dialog dismissal and
                // launch of the next page below still run from this context.
                finish();
                showToast("Login successful");
                showProgressDialog(false);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(AlexaSignInPage.this, AlexaSignInSuccessPage.class);
                        startActivity(intent);

                    }

                });
            }

            @Override
            public void loginFail() {
                showProgressDialog(false);
                showToast("Login failed");
            }

            @Override
            public void loginError() {
                showProgressDialog(false);
                showToast("Error during authorization.  Please try again.");
            }

            @Override
            public void loginLoading() {

                showProgressDialog(true);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mManager.loginWithAmazon();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Login with Amazon SDK delivers the authorization result, after the user comes back
        // from the sign-in screen, only once its RequestContext is resumed here.
        mRequestContext.onResume();
    }

    private void showToast(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AlexaSignInPage.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Showing does nothing if a dialog already exists, so repeated loginLoading calls never stack
     * dialogs. Hiding clears the field so the next show builds a new dialog.
     */
    private void showProgressDialog(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(AlexaSignInPage.this);
                        // Not cancelable, so the user cannot dismiss it while the login is still
                        // pending.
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
        });
    }
}
