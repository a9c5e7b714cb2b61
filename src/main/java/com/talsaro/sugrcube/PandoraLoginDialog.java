/*
 * Asks for a Pandora username and password and sends them as a login for one cube, whose serial
 * comes from the arguments. A press on the login button checks both fields are non-empty, issues
 * CubesManager.sLogin, then locks the dialog and swaps the button text for a spinner. The
 * callbacks undo that, and either mark the cube logged in, dismiss and tell the host activity, or
 * show the error hint, posting each change through runOnUiThread. A sticky CubeSelectionEvent
 * subscription dismisses the dialog when another cube is selected.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaro.sugrcube.event.CubeSelectionEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class PandoraLoginDialog extends DialogFragment implements View.OnClickListener {

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    private String mCubeSn;

    private ImageView mLogoImageView;

    private Button mCloseButton;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private View mLoginButton;

    private View mErrorHintView;
    private TextView mLoginTextView;
    private ProgressBar mProgressBar;

    /**
     * Implemented by the host activity to learn of a successful login; a host need not implement
     * it.
     */
    public interface PandoraLoginListener {
        public void onPandoraLoginOk();
    }

    private PandoraLoginListener mPandoraLoginListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener leaves it null, and notifyLoginOk then skips
        // it.
        try {
            mPandoraLoginListener = (PandoraLoginListener)activity;
        } catch (ClassCastException e) {
            // do nothing
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
        }

        // Inflated with a null parent because the AlertDialog, not a container, hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        mLogoImageView = (ImageView)view.findViewById(R.id.dialog_login_logo);
        mLogoImageView.setImageResource(R.drawable.pandora_logo);

        mCloseButton = (Button)view.findViewById(R.id.dialog_login_close);
        mCloseButton.setOnClickListener(this);
        // With the close button hidden, the dialog closes by cancelling when allowed, by another
        // cube being selected, or after a successful login.
        mCloseButton.setVisibility(View.GONE);

        mLoginButton = view.findViewById(R.id.dialog_login_bt);
        mLoginButton.setOnClickListener(this);

        mUserNameEditText = (EditText)view.findViewById(R.id.et_username);
        mPasswordEditText = (EditText)view.findViewById(R.id.et_password);

        mErrorHintView = view.findViewById(R.id.dialog_login_error_ll);
        mLoginTextView = (TextView) view.findViewById(R.id.dialog_login_bt_tv);
        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_login_bt_pb);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null)
                .setView(view);

        // The last CubeSelectionEvent arrives at once, so a dialog opened for a cube that is no
        // longer selected dismisses itself straight away; onDestroyView unregisters so a later
        // instance can register.
        EventBus.getDefault().registerSticky(this);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    public void onEventMainThread(CubeSelectionEvent event) {
        if (!mCubeSn.equals(event.getSerialNum())) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            dismiss();
        } else if (v == mLoginButton) {

            // Hide any earlier error before a new attempt.
            showErrorHint(false);

            String userName = mUserNameEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();

            // An empty field stops here with a toast, and no login is sent.
            if (userName == null || userName.length() == 0) {
                Toast.makeText(getActivity(), "Please input your username", Toast.LENGTH_SHORT).show();
                return;
            }
            if (password == null || password.length() == 0) {
                Toast.makeText(getActivity(), "Please input your password", Toast.LENGTH_SHORT).show();
                return;
            }

            CubesManager.getInstance().sLogin(mCubeSn, CubeModel.MusicFM.pandora, userName, password,
                    new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject jsonObject) {
                    setDialogCancelable(true);
                    showLoginText(true);
                    showProgressBar(false);

                    // A reply can arrive yet still report a rejected login; the parsed result
                    // decides which.
                    if (JsonManager.parsePandoraLoginResult(jsonObject)) {
                        //login successfully
                        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
                        // If the cube is no longer known, the dialog stays open with its controls
                        // restored and no error shown.
                        if (cube == null) return;
                        cube.setPandoraLoggedIn(true);
                        dismissMyself();
                        notifyLoginOk();

                    }  else {
                        //show error
                        showErrorHint(true);
                    }
                }

                @Override
                public void failureCallback(int errorCode) {
                    setDialogCancelable(true);
                    showLoginText(true);
                    showProgressBar(false);
                    showErrorHint(true);
                }
            });

            // Locks the dialog against cancelling while the request is pending; both callbacks
            // unlock it.
            setDialogCancelable(false);
            showLoginText(false);
            showProgressBar(true);
        }
    }

    /**
     * The login callbacks post through here; once the dialog is detached (another cube was
     * selected while the login was pending) there is nothing left to update, so nothing is posted.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private void dismissMyself() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private void notifyLoginOk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the host activity may not implement the listener
                if (mPandoraLoginListener != null) {
                    mPandoraLoginListener.onPandoraLoginOk();
                }
            }
        });
    }

    /**
     * Each helper copies its argument into a final local so the anonymous Runnable can capture it,
     * and posts the change so it lands on the UI thread whichever thread the login callback runs
     * on.
     */
    private void setDialogCancelable(boolean cancelable) {
        final boolean dialogCancelable = cancelable;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCancelable(dialogCancelable);
            }
        });
    }

    private void showErrorHint(boolean show) {
        // The view is checked before posting; the Runnable does not check it again.
        if (mErrorHintView != null) {
            final boolean isShow = show;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        mErrorHintView.setVisibility(View.VISIBLE);
                    } else {
                        mErrorHintView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showProgressBar(boolean show) {
        if (mProgressBar != null) {
            final boolean isShow = show;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showLoginText(boolean show) {
        if (mLoginTextView != null) {
            final boolean isShow = show;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        mLoginTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLoginTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
