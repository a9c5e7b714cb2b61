/*
 * A dialog that takes a Douban username and password for one cube and sends a login command for it
 * through CubesManager. The serial comes from the arguments, and onAttach requires the host
 * activity to implement DoubanLoginListener. A login click checks that neither field is empty,
 * sends the command and locks the dialog with a spinner. Either callback unlocks it. An OK result
 * also marks the cube logged in, stores the avatar URL, dismisses the dialog and notifies the
 * host. The UI helpers go through runOnUiThread, so the command callbacks can call them from any
 * thread.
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

public class DoubanLoginDialog extends DialogFragment implements View.OnClickListener {

    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    private DoubanLoginListener mDoubanLoginListener;

    private ImageView mLogoImageView;

    private Button mCloseButton;

    private EditText mUserNameEditText;

    private EditText mPasswordEditText;

    private View mLoginButton;

    private View mErrorHintView;

    private TextView mLoginTextView;

    private ProgressBar mProgressBar;

    /**
     * Must be supplied in the arguments: onEventMainThread calls equals on it, and the login
     * command is sent for this serial.
     */
    private String mCubeSn;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface DoubanLoginListener {

        /**
         * Called on the UI thread after an OK login, once the dismiss has been posted.
         */
        public void onDoubanLoginOk();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LoginDialogListener so we can send events to
            // the host
            mDoubanLoginListener = (DoubanLoginListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            mCubeSn = args.getString(EXTRA_CUBE_SN);
        }

        // Inflated with no parent because the AlertDialog supplies the container.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        mLogoImageView = (ImageView) rootView.findViewById(R.id.dialog_login_logo);
        mLogoImageView.setImageResource(R.drawable.douban_logo);
        mCloseButton = (Button) rootView.findViewById(R.id.dialog_login_close);
        mCloseButton.setOnClickListener(this);
        // With the close button hidden, the dialog closes only by cancelling while it is
        // cancelable, after an OK login, or when another cube is selected.
        mCloseButton.setVisibility(View.GONE);

        mLoginButton = rootView.findViewById(R.id.dialog_login_bt);
        mLoginButton.setOnClickListener(this);

        mUserNameEditText = (EditText) rootView.findViewById(R.id.et_username);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.et_password);

        mErrorHintView = rootView.findViewById(R.id.dialog_login_error_ll);

        mLoginTextView = (TextView) rootView.findViewById(R.id.dialog_login_bt_tv);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.dialog_login_bt_pb);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the layout for the dialog
        builder.setTitle(null).setView(rootView);

        // Registering sticky delivers the latest CubeSelectionEvent immediately. A stored
        // selection of a different cube therefore dismisses the dialog as soon as it is created.
        EventBus.getDefault().registerSticky(this);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateDialog, so the dismissed dialog receives no
        // further events.
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    public void onEventMainThread(CubeSelectionEvent event) {
        // Selecting any other cube closes the dialog; re-selecting the same serial leaves it open.
        if (!mCubeSn.equals(event.getSerialNum())) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            dismiss();
        } else if (v == mLoginButton) {
            // Hides the error hint from a previous failed attempt before each new try.
            showErrorHint(false);

            String username = mUserNameEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();
            // An empty field only shows a toast; nothing is sent and the dialog stays unlocked.
            if (username == null || username.length() == 0) {
                Toast.makeText(getActivity(), "Please input your username", Toast.LENGTH_SHORT)
                        .show();
            } else if (password == null || password.length() == 0) {
                Toast.makeText(getActivity(), "Please input your password", Toast.LENGTH_SHORT)
                        .show();
            } else {
                CubesManager.getInstance().sLogin(mCubeSn, CubeModel.MusicFM.douban, username, password,
                        new ServiceConnection.CommandCallback() {

                            @Override
                            public void successCallback(JSONObject jsonObject) {
                                // Both callbacks restore the button text and cancelability
                                // whatever the result, undoing the lock applied after sending.
                                setDialogCancelable(true);
                                showLoginText(true);
                                showProgressBar(false);

                                JsonManager.DoubanLoginResult r = JsonManager
                                        .parseDoubanLoginResult(jsonObject);

                                // An OK result for a serial that getCubeBySn cannot find leaves
                                // the dialog open with no error hint.
                                if (r.result == JsonManager.JsonResult.RESULT_OK) {
                                    CubeModel cube = CubesManager.getInstance().getCubeBySn(
                                            mCubeSn);
                                    if (cube != null) {
                                        cube.setDoubanLoggedIn(true);
                                        cube.setDoubanAvatarUrl(r.avatarUrl);
                                        dismissMyself();
                                        notifyLoginOk();
                                    }
                                } else {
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

                // Locks the dialog while the request is pending: it cannot be cancelled, and the
                // spinner replaces the button text until a callback restores them.
                setDialogCancelable(false);
                showLoginText(false);
                showProgressBar(true);
            }
        }
    }

    /**
     * Posts dismiss to the UI thread, because it is called from the command callback.
     */
    private void dismissMyself() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private void notifyLoginOk() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mDoubanLoginListener.onDoubanLoginOk();
            }
        });
    }

    private void setDialogCancelable(final boolean cancelable) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setCancelable(cancelable);
            }
        });
    }

    /**
     * Each view is null-checked, but getActivity must be non-null when these helpers run, because
     * they post through it.
     */
    private void showErrorHint(final boolean show) {
        if (mErrorHintView != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (show) {
                        mErrorHintView.setVisibility(View.VISIBLE);
                    } else {
                        mErrorHintView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showProgressBar(final boolean show) {
        if (mProgressBar != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (show) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showLoginText(final boolean show) {
        if (mLoginTextView != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (show) {
                        mLoginTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLoginTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
