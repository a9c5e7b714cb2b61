/*
 * Collects the Wi-Fi password for the current network and hands it to the host through
 * OnNextStepListener. The SSID label reads CubeSetupPage.getSsid when the view is built and is
 * refreshed by the page through showSsid; while the SSID is null it shows a check-Wi-Fi prompt.
 * The next button is enabled only while the password field holds text, and a separate no-password
 * link sends an empty string instead. A toggle button switches the field between masked and plain
 * text.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class CubeSetupStepOneFragment extends Fragment implements View.OnClickListener {
    private TextView mSsidTextView;
    private EditText mPasswordEditText;
    private Button mNextStepButton;
    /**
     * Host activity, set in onAttach. Attaching to a host that does not implement the interface
     * throws ClassCastException.
     */
    private OnNextStepListener mListener;
    private TextView mNoPasswordTextView;
    private ImageButton mPasswordHideImageButton;

    /**
     * Starts true to match the initially masked field and flips after each toggle.
     */
    private boolean isPasswordHidden = true;

    /**
     * Reads the field before checking which view was clicked. The no-password link ignores the
     * field and sends "", while the next button sends the typed text. Both hide the keyboard
     * first.
     */
    @Override
    public void onClick(View v) {
        String password = mPasswordEditText.getText().toString();
        if (v == mNextStepButton) {
            if (mListener != null) {
                hideSoftInput();
                mListener.onNextStep(password);
            }
        } else if (v == mNoPasswordTextView) {
            if (mListener != null) {
                hideSoftInput();
                mListener.onNextStep("");
            }
        }
    }

    public interface OnNextStepListener {
        public void onNextStep(String password);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnNextStepListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNextStepListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.cube_setup_step_one_fragment, container, false);

        mSsidTextView = (TextView)rootView.findViewById(R.id.ssid_textview);
        mSsidTextView.setText(R.string.cube_setup_check_wifi);

        mNextStepButton = (Button)rootView.findViewById(R.id.next_step_button);
        mNextStepButton.setOnClickListener(this);
        // Starts disabled because the field starts empty. The watcher below enables it.
        mNextStepButton.setEnabled(false);

        mNoPasswordTextView = (TextView)rootView.findViewById(R.id.no_password_textview);
        mNoPasswordTextView.setOnClickListener(this);

        mPasswordEditText = (EditText)rootView.findViewById(R.id.password_edittext);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text enables the button, even a single character. Clearing the field
                // disables it again.
                mNextStepButton.setEnabled(s != null && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordHideImageButton = (ImageButton)rootView.findViewById(R.id.password_hide_image_button);
        mPasswordHideImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordHidden) {
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPasswordHideImageButton.setImageResource(R.drawable.ic_wifi_password_show);
                } else {
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPasswordHideImageButton.setImageResource(R.drawable.ic_wifi_password_hide);
                }

                isPasswordHidden = !isPasswordHidden;
            }
        });

        // Picks up an SSID the page learned before this view existed, since earlier showSsid calls
        // found no label to update.
        Activity activity = getActivity();
        if (activity instanceof CubeSetupPage) {
            showSsid(((CubeSetupPage)activity).getSsid());
        }

        return rootView;
    }

    /**
     * Does nothing until onCreateView has set the label. A null SSID restores the prompt text.
     */
    public void showSsid(String ssid) {
        if (mSsidTextView != null) {
            if (ssid == null) {
                mSsidTextView.setText(getString(R.string.cube_setup_check_wifi));
            } else {
                mSsidTextView.setText(ssid);
            }
        }
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    private void hideSoftInput() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

}
